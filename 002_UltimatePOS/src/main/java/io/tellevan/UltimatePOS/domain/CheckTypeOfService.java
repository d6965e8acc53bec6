/*
 * The service mode of a check; toString returns the Spanish description, not name(), for display.
 */
package io.tellevan.UltimatePOS.domain;

public enum CheckTypeOfService {
	
	QUICKSERVICE("RAPIDO"), 
	COMMAND("COMEDOR");

	private String description;
	
	CheckTypeOfService(String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		return this.description;
	}
}
