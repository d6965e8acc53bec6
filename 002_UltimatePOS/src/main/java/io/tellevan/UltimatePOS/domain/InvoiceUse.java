/*
 * Three invoice-use values; adding or reordering constants changes their ordinals.
 */
package io.tellevan.UltimatePOS.domain;

public enum InvoiceUse {

	GENERAL_PUBLIC,
	DEFAULT_ISSUER,
	NORMAL;

}
