package io.tellevan.UltimatePOS.util;

/**
 * One $orderby entry of an OData query: the property to sort by and whether the order is
 * descending (ascending otherwise).
 */
public class PropertyOrder {
	private String property;
	private boolean descending;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}
}
