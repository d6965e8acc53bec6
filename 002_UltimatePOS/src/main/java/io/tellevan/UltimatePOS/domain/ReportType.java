/*
 * Report kinds: ticket, sales, and small open and close cash-out tickets.
 */
package io.tellevan.UltimatePOS.domain;

public enum ReportType {
	
	TICKET,
	SALES,
	OPENCASHOUT_SMALL_SIZE_TICKET,
	CLOSECASHOUT_SMALL_SIZE_TICKET
}
