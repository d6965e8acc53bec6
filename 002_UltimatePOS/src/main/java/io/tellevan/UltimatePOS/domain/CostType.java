package io.tellevan.UltimatePOS.domain;

/**
 * The Cost type
 */
public enum CostType {
	/**
	 * Inventory costing method: weighted average or first in, first out.
	 */
	AVERAGE_COST,
	FIFO
}
