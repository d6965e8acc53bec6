/*
 * Two commission states: not yet paid and paid.
 */
package io.tellevan.UltimatePOS.domain;

/**
 * Comission Status
 */
public enum ComissionStatus {
	
	NOT_PAYED,
	PAYED;

}
