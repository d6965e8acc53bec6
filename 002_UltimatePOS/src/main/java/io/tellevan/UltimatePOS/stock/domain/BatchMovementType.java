/*
 * Kinds of stock movement, persisted by name in BatchMovementDetail.movementType.
 */
package io.tellevan.UltimatePOS.stock.domain;

public enum BatchMovementType {

	BUY, SALE, RETURN, WASTED, APARTED, TRANSFERED, UNTRANSFERED, STOCKVALUATION, CANCELED, PRODUCTION,
	INCOMINGADJUST, SPEC_RETURN;

}
