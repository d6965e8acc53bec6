/*
 * Enumerates the two tax types, IVA and IEPS, used by Tax.type.
 */
package io.tellevan.UltimatePOS.domain;

public enum TaxType {

	IVA, 
	IEPS
}
