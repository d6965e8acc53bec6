/*
 * Kinds of kit component; Kit stores the constant by name.
 */
package io.tellevan.UltimatePOS.domain;

public enum KitComponentType {
    KIT, RECIPE, MODIFIER, PACKAGE, SUPPLY, UPSELL, ELABORATED_SUPPLY;
}
