/*
 * Carries one cash-out row for a list view, holding values a query or service fills in, with no
 * logic of its own.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.CashoutType;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * One row of the cash-out list of a place: start, total sales, status, type, the supervisor who
 * opened it and the place name.
 */
public class CashOutDTO {

	/**
	 * The cash-out's own uuid, usable to fetch its full record.
	 */
	private UUID uuid;
	private LocalDateTime startDate;
	/**
	 * Total sales of the cash-out, taken as given; the class computes nothing.
	 */
	private BigDecimal total;
	private CashoutStatus status;
	private CashoutType type;
	/**
	 * Supervisor is a display name, not an id, so it cannot be used to look the user up.
	 */
	private String supervisor;
	/**
	 * Place name only, as text.
	 */
	private String place;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public CashoutStatus getStatus() {
		return status;
	}

	public void setStatus(CashoutStatus status) {
		this.status = status;
	}

	public CashoutType getType() {
		return type;
	}

	public void setType(CashoutType type) {
		this.type = type;
	}

	public String getSupervisor() {
		return supervisor;
	}

	public void setSupervisor(String supervisor) {
		this.supervisor = supervisor;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}
}
