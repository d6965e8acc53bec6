/*
 * Property-name constants for TransSpecCancellationProcessedItem. The item repository uses them
 * for its join alias and projection list, so each value must match a field name exactly. itemUuid
 * has no constant.
 */
package io.tellevan.UltimatePOS.spec.domain.properties;

public class TransSpecCancellationProcessedItemProperty {

	private TransSpecCancellationProcessedItemProperty() {
	
	}

	public static final String ID = "id";
	public static final String ITEM = "item";
	public static final String ITEM_DESCRIPTION = "itemDescription";
	public static final String TRANS_SPEC_CANCELLATION_PROCESSED = "transSpecCancellationProcessed";
	public static final String ITEMQTY = "itemQty";
	public static final String AVGCOST = "avgCost";
	public static final String AVGPRICE = "avgPrice";


}
