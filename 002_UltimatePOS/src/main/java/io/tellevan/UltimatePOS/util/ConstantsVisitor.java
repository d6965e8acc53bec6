/*
 * Holds shared string constants: a numeric(10,4) column type and the text null.
 */
package io.tellevan.UltimatePOS.util;

public class ConstantsVisitor {

    public static final String NUMERIC = "numeric(10,4)";
    public static final String NULLSTRING = "null";

}
