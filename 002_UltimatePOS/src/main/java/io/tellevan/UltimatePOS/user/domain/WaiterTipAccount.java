/*
 * JPA entity for the tbl_waiter_tip_account table. Each row records a tip amount for one waiter
 * User, the payment method description behind it and its creation time. It also links a set of
 * Withdrawal records through the tbl_waiter_tip_withdraw join table. The waiter, payment method
 * and withdrawals load lazily. checked is a flag that lives in memory only and is never stored.
 */
package io.tellevan.UltimatePOS.user.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.domain.Withdrawal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Adds indexes on the id and waiter columns. The Jackson annotation skips the Hibernate proxy
 * fields that lazy loading adds when the entity is turned into JSON.
 */
@Entity
@Table(name = "tbl_waiter_tip_account", indexes = {
		@Index(columnList = "uuid"),
		@Index(columnList = "uuid_waiter")
})
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" })
public class WaiterTipAccount implements Serializable, SerializedEntity {

	private static final long serialVersionUID = 6971336365862739282L;

	// No generator is declared, so the caller must set the id before persisting.
	@Id
	private UUID uuid;

	// Loaded lazily, so the waiter is read only when it is accessed within an open session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "uuid_waiter")
	private User waiter;

	private BigDecimal amount;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "uuid_payment_method_desc")
	private PaymentMethodsDescription paymentMethodDesc;

	private LocalDateTime created;

	// Not stored, so it goes back to null whenever the entity is loaded again.
	@Transient // not mapping to table
	private Boolean checked;

	// Cascades every operation except REMOVE. Deleting a tip account only drops its join rows and
	// keeps the linked withdrawals, which other accounts may share.
	@ManyToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE,
			CascadeType.REFRESH, CascadeType.DETACH })
	@JoinTable(
			name = "tbl_waiter_tip_withdraw",
			joinColumns = @JoinColumn(name = "waiter_tip_uuid"),
			inverseJoinColumns = @JoinColumn(name = "withdraw_uuid")
	)
	private Set<Withdrawal> drawals;

		public UUID getUuid() {
		return uuid;
	}

	public User getWaiter() {
		return waiter;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public void setWaiter(User waiter) {
		this.waiter = waiter;
	}

	public Set<Withdrawal> getDrawals() {
		return drawals;
	}

	public void setDrawals(Set<Withdrawal> drawals) {
		this.drawals = drawals;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public LocalDateTime getCreated() {
		return created;
	}

	public void setCreated(LocalDateTime created) {
		this.created = created;
	}

	public PaymentMethodsDescription getPaymentMethodDesc() {
		return paymentMethodDesc;
	}

	public void setPaymentMethodDesc(PaymentMethodsDescription paymentMethodDesc) {
		this.paymentMethodDesc = paymentMethodDesc;
	}

	@Override
	public String toString() {
		// Prints only the id and amount, so it never touches the lazy associations.
		return String.format("[%s] : %s", uuid, amount);
	}

	public Boolean getChecked() {
		// Returns false while checked is unset, so callers never get null.
		return checked != null ? checked : false;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}


}
