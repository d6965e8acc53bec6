/*
 * Property-name constants for TransSpecCancellationProcessedDay, used in Criteria paths. The
 * private constructor prevents instances.
 */
package io.tellevan.UltimatePOS.spec.domain.properties;

public class TransSpecCancellationProcessedDayProperty {

	private TransSpecCancellationProcessedDayProperty() {
	
	}

	public static final String ID = "id";

	public static final String TRANS_SPEC_CANCELLATION_PROCESSED = "transSpecCancellationProcessed";

	public static final String DAY = "day";
}
