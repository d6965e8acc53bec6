/*
 * Declares a public class with no fields or methods.
 */
package io.tellevan.UltimatePOS.domain.dto.utils;

public class CurrencyUtils {
}
