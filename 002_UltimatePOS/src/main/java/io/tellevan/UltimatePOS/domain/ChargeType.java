/*
 * Classifies charges as acquisition, investment, expenditure, administrative expenditure or
 * undefined.
 */
package io.tellevan.UltimatePOS.domain;

public enum ChargeType {
	ACQUISITION,
	INVESTMENT,
	EXPENDITURE,
	EXPENDITURE_ADMIN,
	UNDEFINED
}
