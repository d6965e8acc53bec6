/*
 * Item kinds; Item stores the chosen constant by name, not ordinal.
 */
package io.tellevan.UltimatePOS.domain;

public enum ItemType {
    KIT, COMBO, RECIPE, PRESENTATION, SERVICE, SELECTOR, MODIFIER, UPSELL, SUPPLY, ELABORATED_SUPPLY, SALE_PRODUCT
    ;
}
