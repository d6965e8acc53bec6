/*
 * Tip schemes whose toString returns a display label instead of the constant name.
 */
package io.tellevan.UltimatePOS.domain;

public enum TipScheme {
	ALL("Todos"),TURN("[Actual]");
	String desc;
	TipScheme(String desc){
		this.desc=desc;
	}
	public String toString() {
		return desc;
	}
}
