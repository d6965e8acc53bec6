/*
 * Persists one reservation row for an Item in a Warehouse: the reserved quantity, the total
 * quantity, a total cost with its CostType, and the place the reserve came from. None of the
 * numeric fields has a default, so reserved and totalQty must be set before the add and subtract
 * helpers run, or those helpers throw NullPointerException.
 */
package io.tellevan.UltimatePOS.stock.domain;

import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Quantity of an item reserved in a warehouse.
 */
@Entity
@Table(name = "stck_reserved_item", indexes = { @Index(columnList = "item_uuid"), @Index(columnList = "warehouse_uuid") })
public class ReservedItem implements Serializable, SerializedEntity {

	@Id

	private UUID uuid;

	// Lazy: the Item is fetched on first access rather than with the row.
	@ManyToOne(fetch = FetchType.LAZY)
	private Item item;

	@ManyToOne(fetch = FetchType.LAZY)
	private Warehouse warehouse;

	/**
	 * Quantity in a reserved state
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal reserved;

	/**
	 * Place from which the reserve was applied
	 */
	@Column(name = "place_uuid", length = 100)
	private UUID place;

	/**
	 * Total quantity of the register
	 */
	@Column(name = "total_qty", precision = 19, scale = 6)
	private BigDecimal totalQty;

	/**
	 * Type of Cost to which belongs the totalCost
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "cost_type", length = 100)
	private CostType costType;
	
	
	/**
	 * Total Cost of the register.
	 */
	@Column(name = "total_cost", precision = 19, scale = 6)
	private BigDecimal totalCost;
	
	

	public UUID getUuid() {
		return uuid;
	}

	// A bare UUID, not a relation, so JPA loads no place entity for it.
	public UUID getPlace() {
		return place;
	}

	public void setPlace(UUID place) {
		this.place = place;
	}

	public BigDecimal getTotalQty() {
		return totalQty;
	}

	public void setTotalQty(BigDecimal totalQty) {
		this.totalQty = totalQty;
	}

	public CostType getCostType() {
		return costType;
	}

	public void setCostType(CostType type) {
		this.costType = type;
	}

	public BigDecimal getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(BigDecimal totalCost) {
		this.totalCost = totalCost;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public Warehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Warehouse warehouse) {
		this.warehouse = warehouse;
	}

	public BigDecimal getReserved() {
		return reserved;
	}

	public void setReserved(BigDecimal reserved) {
		this.reserved = reserved;
	}

	// Adds only strictly positive quantities; e.g. reserved 5 plus 3 gives 8, while 0 or -2 leave
	// it at 5.
	public void addReservedItem(BigDecimal quantity) {
		if (quantity.compareTo(BigDecimal.ZERO) > 0) {
			reserved = reserved.add(quantity);
		}
	}

	// Applies no sign or bound check: reserved 5 minus 2 gives 3, minus 7 gives -2, and a negative
	// argument increases the reserve.
	public void subtractReservedItem(BigDecimal quantity) {
		reserved = reserved.subtract(quantity);
	}

	// Follows the same positive-only rule as addReservedItem, applied to totalQty; there is no
	// matching subtract for it.
	public void addTotalQtyItem(BigDecimal quantity) {
		if (quantity.compareTo(BigDecimal.ZERO) > 0) {
			totalQty = totalQty.add(quantity);
		}
	}

}
