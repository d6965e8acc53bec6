/*
 * Category kinds, stored by constant name in ItemCategory's type column.
 */
package io.tellevan.UltimatePOS.domain;

public enum ItemCategoryType {
    SALE_PRODUCT, SUPPLY
}
