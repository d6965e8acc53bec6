/*
 * Kinds of discount. GeneralDiscountOperation.apply handles only PERCENTAGE and CURRENCY and
 * returns an empty list for the others.
 */
package io.tellevan.UltimatePOS.discount.domain;

public enum DiscountType {
	PERCENTAGE, CURRENCY, PROPAGATE,QUANTITY,N_TIMES_M
}
