/*
 * Three constants naming batch states; no logic is attached to them here.
 */
package io.tellevan.UltimatePOS.stock.domain;

public enum BatchStatus {

	RECEIVED, OPEN, EMPTY;

}
