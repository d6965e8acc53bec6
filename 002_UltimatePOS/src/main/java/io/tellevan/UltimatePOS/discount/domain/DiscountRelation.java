/*
 * Marks whether a presentation is linked to a discount with NOT or with APPLY.
 */
package io.tellevan.UltimatePOS.discount.domain;

public enum DiscountRelation {
	NOT,APPLY
}
