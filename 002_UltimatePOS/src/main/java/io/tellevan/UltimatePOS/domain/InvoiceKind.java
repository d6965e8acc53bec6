/*
 * Two invoice kinds, stored by name in the invoice's kind column.
 */
package io.tellevan.UltimatePOS.domain;

public enum InvoiceKind {

	GLOBAL,
	THIRDPARTIE;

}
