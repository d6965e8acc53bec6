/*
 * An enum with no constants, so its variables can only hold null.
 */
package io.tellevan.UltimatePOS.sat.jaxb;

public enum CFormaDePago
{
	
}
