/*
 * Six kinds of sale item as plain constants, with no fields or methods.
 */
package io.tellevan.UltimatePOS.domain;

public enum WaySaleItem {
	UNIT, KIT,DISCOUNT,ELABORATED_SUPPLY,SUPPLY,MODIFIER;


}
