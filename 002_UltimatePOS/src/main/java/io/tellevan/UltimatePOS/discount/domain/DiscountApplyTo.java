/*
 * Constants for Discount.applyTo, stored by name, so renaming one changes the stored text.
 */
package io.tellevan.UltimatePOS.discount.domain;

public enum DiscountApplyTo {
	ITEM,
	OPERATION,
	QUANTITY,
}
