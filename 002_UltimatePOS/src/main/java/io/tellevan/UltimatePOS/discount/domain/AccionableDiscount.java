/*
 * Declares an empty class in the discount domain package, with no fields or methods.
 */
package io.tellevan.UltimatePOS.discount.domain;

public class AccionableDiscount {
}
