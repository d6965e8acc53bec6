/*
 * Tag values for PrinterConfig, whose column stores them by name; AREA is the only constant.
 */
package io.tellevan.UltimatePOS.domain.config;

public enum PrinterTag {
	AREA
}
