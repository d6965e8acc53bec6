/*
 * Persists one stock movement line against a Batch: quantities leaving go in debit and quantities
 * entering in credit, each tagged with a BatchMovementType, a date, a price, a cost and the
 * operation it came from. Both quantities start at zero, so a line that sets only one still reads
 * zero for the other. The monetary getters multiply unitPrice by the debit or credit quantity.
 * copy() clones every field under a fresh uuid while pointing at the same Batch.
 */
package io.tellevan.UltimatePOS.stock.domain;

import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Represents a detail of the item Stock movement
 */
@Entity
@Table(name = "stck_batch_detail", indexes = {@Index(columnList = "movementDate"), @Index(columnList = "movementType"), @Index(columnList = "operationUuid"), @Index(columnList = "batch_uuid")})
public class BatchMovementDetail implements SerializedEntity, Serializable {

	// No generator is declared, so the caller must assign the uuid before persisting; copy() does
	// so with UUID.randomUUID().
	@Id
	private UUID uuid;

	// Loaded eagerly, which is the JPA default for a many-to-one; copy() shares this same Batch
	// instance rather than cloning it.
	@ManyToOne
	private Batch batch;

	/**
	 * Debit or Negative Stock movement e.g
	 * stock - debit;
	 */
	private BigDecimal debit = BigDecimal.ZERO;

	/**
	 * Credit or Positive stock movement;
	 */
	private BigDecimal credit = BigDecimal.ZERO;

	// Stored by constant name, so renaming a BatchMovementType constant leaves existing rows
	// unreadable, while reordering the constants is harmless.
	@Enumerated(EnumType.STRING)
	private BatchMovementType movementType;

	/**
	 * Item price . e.g. used for sales.
	 */
	private BigDecimal unitPrice = BigDecimal.ZERO;

	/**
	 * Base Price .
	 */
	@Column(name = "stck_batch_detail_numeric_price_base", precision = 19, scale = 6)
	private BigDecimal priceBase = BigDecimal.ZERO;

	// Defaults to the moment the object is built, not when it is saved; copy() overwrites it with
	// the source's date.
	private LocalDateTime movementDate = LocalDateTime.now();

	@Column(length = 512)
	private String description;

	// Held as text, unlike the UUID-typed keys, and indexed for lookups by operation.
	private String operationUuid;

	/**
	 * Cost. On sale operations it can have the Item Cost on this specific
	 * operation
	 */
	@Column(name = "stck_batch_detail_numeric_unit_cost", precision = 19, scale = 6)
	private BigDecimal unitCost = BigDecimal.ZERO;

	/**
	 * Cost Type of every item in stock.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "cost_type", length = 100)
	private CostType costType;

	/**
	 * Cost of every item in stock.
	 */
	@Column(name = "cost", precision = 19, scale = 6)
	private BigDecimal cost;

	@Column(name = "operation_item", length = 100)
	private UUID operationItem;

	public UUID getUuid() {
		return uuid;
	}

	public CostType getCostType() {
		return costType;
	}

	public void setCostType(CostType costType) {
		this.costType = costType;
	}

	public UUID getOperationItem() {
		return operationItem;
	}

	public void setOperationItem(UUID operationItem) {
		this.operationItem = operationItem;
	}

	public BigDecimal getCost() {
		return cost;
	}

	// cost has no default, unlike unitCost, so it stays null until set.
	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public BigDecimal getDebit() {
		return debit;
	}

	public void setDebit(BigDecimal debit) {
		this.debit = debit;
	}

	public BigDecimal getCredit() {
		return credit;
	}

	public void setCredit(BigDecimal credit) {
		this.credit = credit;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public LocalDateTime getMovementDate() {
		return movementDate;
	}

	public void setMovementDate(LocalDateTime movementDate) {
		this.movementDate = movementDate;
	}

	// Returns unitPrice × debit; e.g. unitPrice 2.50 and debit 4 give 10.00. Throws
	// NullPointerException if either was set to null.
	public BigDecimal getDebitMonetaryValue() {
		return getUnitPrice().multiply(getDebit());
	}

	// Mirrors the debit version on the credit side: unitPrice 2.50 and credit 3 give 7.50, and a
	// zero credit gives zero.
	public BigDecimal getCreditMonetaryValue() {
		return getUnitPrice().multiply(getCredit());
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public void setOperationUuid(String operationUuid) {
		this.operationUuid = operationUuid;
	}

	public BatchMovementType getMovementType() {
		return movementType;
	}

	public void setMovementType(BatchMovementType movementType) {
		this.movementType = movementType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getUnitCost() {
		return unitCost;
	}

	public void setUnitCost(BigDecimal unitCost) {
		this.unitCost = unitCost;
	}

	public BigDecimal getPriceBase() {
		return priceBase;
	}

	public void setPriceBase(BigDecimal priceBase) {
		this.priceBase = priceBase;
	}

	// Builds a new, unsaved duplicate with its own identity; values are copied by reference, which
	// shares nothing mutable because BigDecimal, LocalDateTime and UUID are immutable, while the
	// Batch is the same shared object.
	public BatchMovementDetail copy() {

		BatchMovementDetail copy = new BatchMovementDetail();

		copy.setUuid(UUID.randomUUID());
		copy.setBatch(getBatch());
		copy.setCost(getCost());
		copy.setCostType(getCostType());
		copy.setCredit(getCredit());
		copy.setDebit(getDebit());
		copy.setDescription(getDescription());
		copy.setMovementDate(getMovementDate());
		copy.setMovementType(getMovementType());
		copy.setOperationItem(getOperationItem());
		copy.setOperationUuid(getOperationUuid());
		copy.setUnitCost(getUnitCost());
		copy.setUnitPrice(getUnitPrice());
		copy.setPriceBase(getPriceBase());

		return copy;

	}
}
