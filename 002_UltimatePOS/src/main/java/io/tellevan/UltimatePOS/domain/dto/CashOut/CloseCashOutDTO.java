/*
 * Holds the figures of a closed cash-out: time span, opening and closing amounts, sales, deposits,
 * withdrawals, the missing and surplus amounts, the status and who closed it. Its property names
 * must match the projection aliases and the names the serializer reads, so renaming one breaks
 * both paths. It implements SerializedEntity, which lets it travel through the same paths as the
 * entity types marked that way.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Result of closing a cash-out, and the message that carries that closing to other channels.
 * Its properties are the projection aliases used by the cash-out service and the field names read
 * by CloseCashOutSerializer.
 */
public class CloseCashOutDTO implements SerializedEntity {

	/**
	 * Uuid of the cash-out being closed.
	 */
	private UUID uuid;
	private LocalDateTime startDate;
	/**
	 * End of the cash-out; together with startDate it bounds the period the totals cover.
	 */
	private LocalDateTime endDate;
	private BigDecimal initialAmount;
	private BigDecimal finalAmount;
	/**
	 * Sales, deposits and withdrawals arrive as computed values; none is derived here.
	 */
	private BigDecimal totalSales;
	private BigDecimal totalDeposits;
	private BigDecimal totalWithdrawals;
	/**
	 * Missing and surplus are set as given; the class neither computes nor checks them against the
	 * other amounts.
	 */
	private BigDecimal missing;
	private BigDecimal surplus;
	/**
	 * Status after the close as set by the caller.
	 */
	private CashoutStatus status;
	/**
	 * User name of the cashier; the spelling is the projection alias.
	 */
	private String casherUserName;
	/**
	 * Uuid of the supervisor who closed the cash-out, sent with the user name below so receivers
	 * can show it and also match the user.
	 */
	private UUID supervisorCloseUUID;
	private String supervisorCloseUserName;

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

	public BigDecimal getTotalSales() {
		return totalSales;
	}

	public void setTotalSales(BigDecimal totalSales) {
		this.totalSales = totalSales;
	}

	public BigDecimal getTotalDeposits() {
		return totalDeposits;
	}

	public void setTotalDeposits(BigDecimal totalDeposits) {
		this.totalDeposits = totalDeposits;
	}

	public BigDecimal getTotalWithdrawals() {
		return totalWithdrawals;
	}

	public void setTotalWithdrawals(BigDecimal totalWithdrawals) {
		this.totalWithdrawals = totalWithdrawals;
	}

	public BigDecimal getMissing() {
		return missing;
	}

	public void setMissing(BigDecimal missing) {
		this.missing = missing;
	}

	public BigDecimal getSurplus() {
		return surplus;
	}

	public void setSurplus(BigDecimal surplus) {
		this.surplus = surplus;
	}

	public CashoutStatus getStatus() {
		return status;
	}

	public void setStatus(CashoutStatus status) {
		this.status = status;
	}

	public String getCasherUserName() {
		return casherUserName;
	}

	public void setCasherUserName(String casherUserName) {
		this.casherUserName = casherUserName;
	}

	public UUID getSupervisorCloseUUID() {
		return supervisorCloseUUID;
	}

	public void setSupervisorCloseUUID(UUID supervisorCloseUUID) {
		this.supervisorCloseUUID = supervisorCloseUUID;
	}

	public String getSupervisorCloseUserName() {
		return supervisorCloseUserName;
	}

	public void setSupervisorCloseUserName(String supervisorCloseUserName) {
		this.supervisorCloseUserName = supervisorCloseUserName;
	}
}
