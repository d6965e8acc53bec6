/*
 * Global or partial cash-out, plus ALL; toString yields the display label.
 */
package io.tellevan.UltimatePOS.domain;

public enum CashoutType {
	
	ALL("Todos"),
    GLOBAL("Global"),
    PARTIAL("Parcial");
	
	private String label;
	
	private CashoutType(String label) {
		this.label = label;
	}
	public String toString() {
		return this.label;
	}
	
}
