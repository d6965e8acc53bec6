/*
 * Marks a discount item as a parent or a child in the tree built through parentDiscountItem.
 */
package io.tellevan.UltimatePOS.discount.domain;

public enum DiscountItemType {
	PARENT,
	CHILD;
}
