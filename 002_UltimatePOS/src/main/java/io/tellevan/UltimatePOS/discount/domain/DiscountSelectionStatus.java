/*
 * Two selection states for a discount: SELECTED or CANDIDATE.
 */
package io.tellevan.UltimatePOS.discount.domain;

public enum DiscountSelectionStatus {
	SELECTED, CANDIDATE
}
