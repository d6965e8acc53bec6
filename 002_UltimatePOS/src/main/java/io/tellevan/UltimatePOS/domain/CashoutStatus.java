/*
 * Cash-out status values plus ALL; toString returns a Spanish label, and name() returns the
 * constant.
 */
package io.tellevan.UltimatePOS.domain;

import java.io.Serializable;

public enum  CashoutStatus implements Serializable {
	
	ALL("Todos"),
	OPEN("Abierto"),
	CLOSED("Cerrado");
	
	private String label;
	
	private CashoutStatus(String label) {
		this.label = label;
	}
	public String toString() {
		return this.label;
	}
	
	
}
