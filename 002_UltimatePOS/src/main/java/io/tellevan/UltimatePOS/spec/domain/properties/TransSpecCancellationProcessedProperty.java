/*
 * String constants naming the fields of TransSpecCancellationProcessed. The private constructor
 * prevents instances. Criteria and projection paths resolve properties by these strings, so each
 * value must match the entity's field name exactly, including collections such as itemsProcessed
 * and daysProcessed.
 */
package io.tellevan.UltimatePOS.spec.domain.properties;

/**
 * Nombre de los campos de la entidad TransSpecCancellationProcessed
 *
 */
public class TransSpecCancellationProcessedProperty {

	private TransSpecCancellationProcessedProperty() {
	
	}

	public static final String ID = "id";
	public static final String CREATED_ON = "createdOn";
	public static final String INITIAL_DATE = "initialDate";
	public static final String END_DATE = "endDate";	
	public static final String COST = "cost";
	public static final String PRICE = "price";
	public static final String PLACE = "place";
	public static final String USER = "user";
	public static final String ITEMS_PROCESSED = "itemsProcessed";
	public static final String DAYS_PROCESSED = "daysProcessed";
}
