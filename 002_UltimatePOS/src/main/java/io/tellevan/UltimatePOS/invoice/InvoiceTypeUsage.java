/*
 * Lists the invoice kinds Single, Ppd and Global as enum constants.
 */
package io.tellevan.UltimatePOS.invoice;

public enum InvoiceTypeUsage {
	Single,
	Ppd,
	Global;
	
}
