/*
 * Places an operation can come from; toString returns the bare constant name.
 */
package io.tellevan.UltimatePOS.domain;

public enum OriginOperation {
    WEB,
    LOCALWEB,
    POS, MOVIL
}
