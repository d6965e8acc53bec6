package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * A register's cash out. A PARTIAL cash out covers one cashier's shift at a register; a GLOBAL one
 * gathers the closed partial cash outs of a place, which then point to it through generalCashOut.
 * It is not Auditable: messages date it by its start date.
 */
@Entity
@Table(name = "pos_cash_out", indexes = {
		@Index(columnList = "pos_cash_out_tmt_start_date"),
		@Index(columnList = "pos_cash_out_enum_status"),
		@Index(columnList = "pos_cash_out_enum_type"),
		@Index(columnList = "usr_register_uuid_register"),
		@Index(columnList = "pos_cash_out_uuid_general_cash_out"),
		@Index(columnList = "usr_user_uuid_owner")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class CashOut implements Serializable, SerializedEntity {

	// Left at the default column name, so that the operations' cashOut join column stays
	// cash_out_uuid, as the native queries on pos_operation expect.
	@Id
	private UUID uuid;

	@Column(name = "pos_cash_out_tmt_start_date")
	private LocalDateTime startDate;

	@Column(name = "pos_cash_out_tmt_end_date")
	private LocalDateTime endDate;

	// The business day the cash out belongs to, which a global cash out is generated for.
	@Column(name = "pos_cash_out_dtm_operation_date")
	private LocalDate operationDate;

	@Column(name = "pos_cash_out_numeric_initial_amount", precision = 19, scale = 6)
	private BigDecimal initialAmount;

	// The amount counted at close; missing or surplus is its difference with the expected cash.
	@Column(name = "pos_cash_out_numeric_final_amount", precision = 19, scale = 6)
	private BigDecimal finalAmount;

	@Column(name = "pos_cash_out_numeric_total_sales", precision = 19, scale = 6)
	private BigDecimal totalSales;

	@Column(name = "pos_cash_out_numeric_total_deposits", precision = 19, scale = 6)
	private BigDecimal totalDeposits;

	@Column(name = "pos_cash_out_numeric_total_withdrawals", precision = 19, scale = 6)
	private BigDecimal totalWithdrawals;

	@Column(name = "pos_cash_out_numeric_missing", precision = 19, scale = 6)
	private BigDecimal missing;

	@Column(name = "pos_cash_out_numeric_surplus", precision = 19, scale = 6)
	private BigDecimal surplus;

	@Column(name = "pos_cash_out_numeric_tips", precision = 19, scale = 6)
	private BigDecimal tips;

	// Stored by constant name, not by the display label that toString returns.
	@Enumerated(EnumType.STRING)
	@Column(name = "pos_cash_out_enum_status", length = 20)
	private CashoutStatus status;

	@Enumerated(EnumType.STRING)
	@Column(name = "pos_cash_out_enum_type", length = 20)
	private CashoutType type;

	// Null while a partial cash out is not yet part of a global one.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_cash_out_uuid_general_cash_out")
	@JsonIgnoreProperties(value = { "generalCashOut", "sales", "deposits", "withdrawals" }, allowSetters = true)
	private CashOut generalCashOut;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_register_uuid_register")
	@JsonIgnoreProperties(value = { "place", "audit" }, allowSetters = true)
	private Register register;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_cashier")
	private User cashier;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_supervisor_open")
	private User supervisorOpen;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_supervisor_close")
	private User supervisorClose;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	// Partial cash outs gathered by this global one; their generalCashOut owns the link.
	@OneToMany(mappedBy = "generalCashOut", fetch = FetchType.LAZY)
	private Set<CashOut> partialCashOuts = new HashSet<>();

	// Invoices issued for this cash out as a global one; Invoice.globalCashout owns the link.
	@OneToMany(mappedBy = "globalCashout", fetch = FetchType.LAZY)
	private Set<Invoice> invoices = new HashSet<>();

	// The three sets below are the inverse of Operation.cashOut, read-only from this side. Each
	// loads only the rows of its own dtype, since every operation type shares pos_operation.
	@Where(clause = "dtype = 'Sale'")
	@OneToMany(mappedBy = "cashOut", fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = "cashOut", allowSetters = true)
	private Set<Sale> sales = new HashSet<>();

	@Where(clause = "dtype = 'Deposit'")
	@OneToMany(mappedBy = "cashOut", fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = "cashOut", allowSetters = true)
	private Set<Deposit> deposits = new HashSet<>();

	@Where(clause = "dtype = 'Withdrawal'")
	@OneToMany(mappedBy = "cashOut", fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = "cashOut", allowSetters = true)
	private Set<Withdrawal> withdrawals = new HashSet<>();

	@Column(name = "pos_cash_out_numeric_folio")
	private BigInteger folio;

	// Position of a partial cash out among those of its register on the same business day.
	@Column(name = "pos_cash_out_int_day_consecutive")
	private Integer dayConsecutive;

	public CashOut() {
	}

	// Sets only the id, e.g. for a reference whose row is not loaded.
	public CashOut(UUID uuid) {
		this.uuid = uuid;
	}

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

	public LocalDate getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(LocalDate operationDate) {
		this.operationDate = operationDate;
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

	public BigDecimal getTips() {
		return tips;
	}

	public void setTips(BigDecimal tips) {
		this.tips = tips;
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

	public CashOut getGeneralCashOut() {
		return generalCashOut;
	}

	public void setGeneralCashOut(CashOut generalCashOut) {
		this.generalCashOut = generalCashOut;
	}

	public Register getRegister() {
		return register;
	}

	public void setRegister(Register register) {
		this.register = register;
	}

	public User getCashier() {
		return cashier;
	}

	public void setCashier(User cashier) {
		this.cashier = cashier;
	}

	public User getSupervisorOpen() {
		return supervisorOpen;
	}

	public void setSupervisorOpen(User supervisorOpen) {
		this.supervisorOpen = supervisorOpen;
	}

	public User getSupervisorClose() {
		return supervisorClose;
	}

	public void setSupervisorClose(User supervisorClose) {
		this.supervisorClose = supervisorClose;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	/**
	 * Makes this cash out the general one of the given partial cash out, on both sides.
	 */
	public void addPartialCashOut(CashOut partialCashOut) {
		partialCashOut.setGeneralCashOut(this);
		this.partialCashOuts.add(partialCashOut);
	}

	/**
	 * Links the invoice to this cash out as its global cash out, on both sides.
	 */
	public void addInvoice(Invoice invoice) {
		invoice.setGlobalCashout(this);
		this.invoices.add(invoice);
	}

	public Set<Sale> getSales() {
		return sales;
	}

	public Set<Deposit> getDeposits() {
		return deposits;
	}

	public Set<Withdrawal> getWithdrawals() {
		return withdrawals;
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
}
