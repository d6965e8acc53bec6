package io.tellevan.UltimatePOS.domain.dto.Operation;

import java.time.LocalDate;
import java.util.UUID;

/**
 * Place and day range of the sales that go into a global invoice. Both dates are whole days.
 */
public class SearchSaleDTO {

	private UUID placeUuid;
	private LocalDate startDate;
	private LocalDate endDate;

	public UUID getPlaceUuid() {
		return placeUuid;
	}

	public void setPlaceUuid(UUID placeUuid) {
		this.placeUuid = placeUuid;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}
}
