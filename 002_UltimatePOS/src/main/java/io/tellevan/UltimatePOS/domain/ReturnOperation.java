/*
 * Enumerates whether a return is PARTIAL or GENERAL.
 */
package io.tellevan.UltimatePOS.domain;

public enum ReturnOperation {

	PARTIAL,
	GENERAL
}
