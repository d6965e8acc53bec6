/*
 * Cash-out movement kinds whose toString gives a Spanish label instead of the constant name.
 */
package io.tellevan.UltimatePOS.domain;

public enum CashOutOperationType {

	ALL("Todos"),
	DEPOSIT("Deposito"),
	WITHDRAWAL("Retiro")
	;
	
	private String label;
	
	CashOutOperationType(String label) {
		this.label = label;
	}
	
	public String toString() {
		return this.label;
	}
}
