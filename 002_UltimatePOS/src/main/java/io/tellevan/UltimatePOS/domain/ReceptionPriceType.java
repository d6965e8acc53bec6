/*
 * Enumerates the two reception price types, NETO and BRUTO.
 */
package io.tellevan.UltimatePOS.domain;

public enum ReceptionPriceType {
	
	NETO,
	BRUTO

}
