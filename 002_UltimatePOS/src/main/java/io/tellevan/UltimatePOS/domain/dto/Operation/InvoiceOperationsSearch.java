package io.tellevan.UltimatePOS.domain.dto.Operation;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Filters for the operations of one invoice. uuid is the invoice; param, when set, keeps folios
 * greater than or equal to it. The date range is start inclusive, end exclusive.
 */
public class InvoiceOperationsSearch {

	private UUID uuid;
	private String param;
	private LocalDateTime startDate;
	private LocalDateTime endDate;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDateTime endDate) {
		this.endDate = endDate;
	}
}
