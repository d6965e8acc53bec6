/*
 * Carries one cash-out of a paged listing, with its time span, opening and closing amounts,
 * status, numbering and the cashier and register names. It has getters and setters only, filled by
 * whatever query builds the page.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.CashoutType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * One cash-out of a paged list, with the cashier and register names.
 */
public class CashOutPaginationDTO {

	private UUID uuid;
	private LocalDateTime startDate;
	/**
	 * May be null while a cash-out is still open, since nothing here requires a value.
	 */
	private LocalDateTime endDate;
	private BigDecimal initialAmount;
	private BigDecimal finalAmount;
	private CashoutStatus status;
	/**
	 * BigInteger holds folios beyond the range of a long.
	 */
	private BigInteger folio;
	/**
	 * A counter within a day, kept apart from the folio.
	 */
	private Integer dayConsecutive;
	private CashoutType type;
	/**
	 * Names, not ids, so the row needs no join to be shown.
	 */
	private String cashierName;
	/**
	 * Register name as text.
	 */
	private String register;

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

	public LocalDateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDateTime endDate) {
		this.endDate = endDate;
	}

	public BigDecimal getInitialAmount() {
		return initialAmount;
	}

	public void setInitialAmount(BigDecimal initialAmount) {
		this.initialAmount = initialAmount;
	}

	public BigDecimal getFinalAmount() {
		return finalAmount;
	}

	public void setFinalAmount(BigDecimal finalAmount) {
		this.finalAmount = finalAmount;
	}

	public CashoutStatus getStatus() {
		return status;
	}

	public void setStatus(CashoutStatus status) {
		this.status = status;
	}

	public BigInteger getFolio() {
		return folio;
	}

	public void setFolio(BigInteger folio) {
		this.folio = folio;
	}

	public Integer getDayConsecutive() {
		return dayConsecutive;
	}

	public void setDayConsecutive(Integer dayConsecutive) {
		this.dayConsecutive = dayConsecutive;
	}

	public CashoutType getType() {
		return type;
	}

	public void setType(CashoutType type) {
		this.type = type;
	}

	public String getCashierName() {
		return cashierName;
	}

	public void setCashierName(String cashierName) {
		this.cashierName = cashierName;
	}

	public String getRegister() {
		return register;
	}

	public void setRegister(String register) {
		this.register = register;
	}
}
