/*
 * Payment states, which Payment stores as their constant names in a varchar column.
 */
package io.tellevan.UltimatePOS.domain;

public enum PaymentStatus {
    OPEN,
    CLOSE,
    CANCELED
}
