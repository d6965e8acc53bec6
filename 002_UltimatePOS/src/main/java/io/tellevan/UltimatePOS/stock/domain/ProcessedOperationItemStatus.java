/*
 * Item-level outcomes; ProcessedOperationItem stores these by ordinal, so keep their order fixed.
 */
package io.tellevan.UltimatePOS.stock.domain;

public enum ProcessedOperationItemStatus {

	OUT_OF_STOCK, INCORRECT_WAREHOUSE;

}
