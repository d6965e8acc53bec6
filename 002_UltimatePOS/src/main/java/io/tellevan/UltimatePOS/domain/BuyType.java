/*
 * Four constants listing the kinds of purchase: service, item, single and multiple.
 */
package io.tellevan.UltimatePOS.domain;

public enum BuyType {
	SERVICE,
	ITEM,
	SINGLE,
	MULTIPLE
}
