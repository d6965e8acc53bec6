/*
 * Lists kinds of operation request; CANCEL is the only one.
 */
package io.tellevan.UltimatePOS.domain.enumeration;

public enum OperationRequestType {
    CANCEL
}
