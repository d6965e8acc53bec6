/*
 * Maps a client's payment balance to client_payments_balance as a plain JPA entity with no
 * behaviour of its own: three BigDecimal totals, a status enum, creation and update stamps with
 * the users behind them, and the owning ThirdPartie. All three relations are lazy and hidden from
 * JSON, so a serialized balance carries only its own columns. Whoever opens, changes or closes a
 * balance sets the totals, the status and the stamps together in that one step.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A client's running balance of payments: what came in, what was applied and what is left. A
 * client has one OPEN balance at a time; dtype holds that status. No audit listener is attached,
 * so the created and updated fields are set by the caller.
 */
@Entity
@Table(name = "client_payments_balance")
public class ClientPaymentBalance implements Serializable, SerializedEntity {

	/**
	 * No generator is declared, so the uuid must be assigned before the row is persisted.
	 */
	@Id
	@Column(name = "client_payments_balance_uuid_uuid")
	private UUID uuid;

	/**
	 * No precision or scale is given, unlike on CashOut, so these three columns take the
	 * provider's default for BigDecimal.
	 */
	@Column(name = "client_payments_balance_numeric_total_income")
	private BigDecimal totalIncome;

	@Column(name = "client_payments_balance_numeric_total_outcome")
	private BigDecimal totalOutcome;

	/**
	 * Setting one total leaves the other two untouched, and nothing here derives totalCurrent. A
	 * caller that records income 500 and outcome 200 stores the 300 left over itself.
	 */
	@Column(name = "client_payments_balance_numeric_total_current")
	private BigDecimal totalCurrent;

	/**
	 * The underscored field names give getters such as getCreated_on, so Jackson exposes the
	 * properties as created_on and updated_on.
	 */
	@Column(name = "client_payments_balance_timestamp_created_on")
	private Date created_on;

	@Column(name = "client_payments_balance_timestamp_updated_on")
	private Date updated_on;

	// Stored by constant name.
	@Enumerated(EnumType.STRING)
	@Column(name = "client_payments_balance_varchar_dtype")
	private PaymentStatus dtype;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "client_payments_balance_created_by")
	@JsonIgnore
	private User created_by;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "client_payments_balance_updated_by")
	@JsonIgnore
	private User updated_by;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_third_partie_uuid_client")
	@JsonIgnore
	private ThirdPartie client;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public BigDecimal getTotalIncome() {
		return totalIncome;
	}

	public void setTotalIncome(BigDecimal totalIncome) {
		this.totalIncome = totalIncome;
	}

	public BigDecimal getTotalOutcome() {
		return totalOutcome;
	}

	public void setTotalOutcome(BigDecimal totalOutcome) {
		this.totalOutcome = totalOutcome;
	}

	public BigDecimal getTotalCurrent() {
		return totalCurrent;
	}

	public void setTotalCurrent(BigDecimal totalCurrent) {
		this.totalCurrent = totalCurrent;
	}

	public Date getCreated_on() {
		return created_on;
	}

	public void setCreated_on(Date created_on) {
		this.created_on = created_on;
	}

	public Date getUpdated_on() {
		return updated_on;
	}

	public void setUpdated_on(Date updated_on) {
		this.updated_on = updated_on;
	}

	public PaymentStatus getDtype() {
		return dtype;
	}

	/**
	 * Changing this status is how a balance stops being the client's OPEN one. The class does not
	 * check how many OPEN balances a client has.
	 */
	public void setDtype(PaymentStatus dtype) {
		this.dtype = dtype;
	}

	public User getCreated_by() {
		return created_by;
	}

	public void setCreated_by(User created_by) {
		this.created_by = created_by;
	}

	public User getUpdated_by() {
		return updated_by;
	}

	public void setUpdated_by(User updated_by) {
		this.updated_by = updated_by;
	}

	public ThirdPartie getClient() {
		return client;
	}

	public void setClient(ThirdPartie client) {
		this.client = client;
	}
}
