/*
 * Invoice type values, stored by name in the enum_type column.
 */
package io.tellevan.UltimatePOS.domain;

public enum InvoiceType {

	PUE,
	PPD;

}
