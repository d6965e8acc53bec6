/*
 * Records whether a discount item was produced by a user or by the system.
 */
package io.tellevan.UltimatePOS.discount.domain;

public enum DiscountGenerated {
	USER ,SYSTEM
}
