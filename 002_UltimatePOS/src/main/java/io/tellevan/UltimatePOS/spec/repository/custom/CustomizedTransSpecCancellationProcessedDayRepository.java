package io.tellevan.UltimatePOS.spec.repository.custom;

import io.tellevan.UltimatePOS.spec.domain.DisabledDaysDTO;

import java.time.LocalDate;
import java.util.UUID;

public interface CustomizedTransSpecCancellationProcessedDayRepository {

	/**
	 * Verifies if the in the given range of days has a cancellation prosecced,
	 * every day can be processed only one, so if there is a cancellation done, we
	 * need to add only the range of days where the cancellation needs to be done.
	 */
	boolean exitsProcessedDayByPlaceAndRangeDates(UUID placeUuid, LocalDate initialDate, LocalDate endDate);

	/**
	 * Returns the place's processed days plus the earliest day still open for cancellation under
	 * the enterprise config.
	 */
	DisabledDaysDTO getDisableDays(UUID place, UUID enterprice);

}
