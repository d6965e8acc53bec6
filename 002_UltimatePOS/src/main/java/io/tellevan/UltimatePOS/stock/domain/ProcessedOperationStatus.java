/*
 * Outcome of a ProcessedOperation, stored by name, so renaming constants breaks saved rows.
 */
package io.tellevan.UltimatePOS.stock.domain;

public enum ProcessedOperationStatus {
	
	INCONSISTENT,
	SUCCESS
	;

}
