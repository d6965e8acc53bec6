/*
 * The three typeNode values of ItemCategory, each stored by constant name.
 */
package io.tellevan.UltimatePOS.domain;

public enum ItemCategoryTypeNode {
    Root, Node, Leaf
}
