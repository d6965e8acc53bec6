/*
 * Mutable bean for one operation row: the operation's own identity, people, time, status and
 * amounts, followed by three account fields. Each field is an object reference with a plain getter
 * and setter and no checks, so any of them may be null when not set.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

import io.tellevan.UltimatePOS.domain.OperationStatus;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * One row of an operation list, with the folio, table and uuid of its account when it has one.
 */
public class OperationInfoDTO {

	private UUID uuid;
	private String folio;
	private String cashierName;
	private String clientName;
	private LocalDateTime createdOn;
	private OperationStatus status;
	/**
	 * Money is BigDecimal, so totals keep exact decimal places. Compare them with compareTo,
	 * because equals also compares scale (2.0 and 2.00 are not equal).
	 */
	private BigDecimal total;
	private BigDecimal discount;
	/**
	 * These fields are separate from folio and uuid above: that pair names the operation itself,
	 * and these name its account.
	 */
	private String accountFolio;
	private String accountTable;
	private UUID accountUuid;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public String getCashierName() {
		return cashierName;
	}

	public void setCashierName(String cashierName) {
		this.cashierName = cashierName;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public LocalDateTime getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(LocalDateTime createdOn) {
		this.createdOn = createdOn;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public String getAccountFolio() {
		return accountFolio;
	}

	public void setAccountFolio(String accountFolio) {
		this.accountFolio = accountFolio;
	}

	public String getAccountTable() {
		return accountTable;
	}

	public void setAccountTable(String accountTable) {
		this.accountTable = accountTable;
	}

	public UUID getAccountUuid() {
		return accountUuid;
	}

	public void setAccountUuid(UUID accountUuid) {
		this.accountUuid = accountUuid;
	}
}
