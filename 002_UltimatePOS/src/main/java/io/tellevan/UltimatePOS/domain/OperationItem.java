/*
 * Holds one line of a POS operation as a JPA entity: the product presentation, quantity, prices,
 * IVA and IEPS taxes, discount, and restaurant details such as waiter, command and meal time. Tax
 * figures are filled by passing the item and its presentation to TransferredTaxes through the
 * calculateTaxes family, and calculateTotal derives an amount as unitPrice times quantity.
 * Discount handling splits a line with splitLineAccountByDiscountProcess: the original keeps a
 * pending realQuantity and is flagged as the father line, the returned line is flagged
 * promotionated, and reset later moves realQuantity into quantity. Child discount lines point to
 * their parent through parentAccountItem, and the static predicates find them by uuid or copyOf.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.discount.domain.TriggeredDiscount;
import io.tellevan.UltimatePOS.util.TransferredTaxes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Subclasses share this one table (single-table inheritance), and the JSON mapping skips the extra
 * properties Hibernate adds to lazy proxies, so a proxied item can still be serialized.
 */
@Entity
@Table(name = "pos_operation_item", indexes = { @Index(columnList = "description"),
		@Index(columnList = "operation_uuid"), @Index(columnList = "presentation_uuid") })
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@JsonIgnoreProperties( ignoreUnknown = true, value = { "hibernateLazyInitializer", "handler" })
public class OperationItem implements Serializable {

	private static final long serialVersionUID = 5706629277308095108L;
	
	@Id
	private UUID uuid;

	// Serializing the presentation leaves out its kit components, but allowSetters still lets
	// incoming JSON set them.
	@ManyToOne
	@JsonIgnoreProperties(value = "kitComponents", allowSetters = true)
	private Presentation presentation;

	// Loaded lazily, and the operation's items list is left out of its JSON so the operation does
	// not serialize its items again.
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = "items", allowSetters = true)
	private Operation operation;

	@Enumerated(EnumType.STRING)
	private WaySaleItem waySale;

	@Column(precision = 19, scale = 6)
	private BigDecimal quantity;

	@Column(precision = 19, scale = 6)
	private BigDecimal itemPrice;
	
	@Column(precision = 19, scale = 6)
	private BigDecimal amount;

	@Column(precision = 19, scale = 6)
	private BigDecimal priceBase;

	@Column(precision = 19, scale = 6)
	private BigDecimal unitPrice;

	@Column(precision = 19, scale = 6)
	private BigDecimal ivaGenerated;
	
	@Column(precision = 19, scale = 6)
	private BigDecimal iepsGenerated;

	@Column(precision = 19, scale = 6)
	private BigDecimal taxrateIva;
	
	@Column(precision = 19, scale = 6)
	private BigDecimal taxrateIeps;
	
	// Starts at zero so a new line has no discount until one is applied; reset also returns it to
	// zero.
	@Column(precision = 19, scale = 6)
	private  BigDecimal discount = BigDecimal.ZERO;
	
	@Column(length = 1000)
	private String description;
	
	@Column(length = 256)
	private String unit;
	
	@Column(length = 64)
	private String varCar64;
	
	@Column(length = 128)
	private String varCar128;
	
	@Column(length = 512)
	private String notes;
	
	@Column(precision = 19, scale = 6)
	private BigDecimal varBigDecimal1;
	
	@Column(precision = 19, scale = 6)
	private BigDecimal varBigDecimal2;
	
	@Column(precision = 19, scale = 6)
	private BigDecimal varBigDecimal3;
		
	private Boolean varBol2;
	
	@Column(precision = 16, scale = 6)
	private BigDecimal quantityReceived;
	
	@Column(precision = 16, scale = 6)
	private BigDecimal remainingQuantity;
	
	@Column(precision = 16, scale = 6)
	private BigDecimal requestedQuantity;
	
	private Boolean visible;
	
	private Boolean price;
	
	// Stored in the var_bol3 column; true marks a line produced by a discount split.
	@Column(name = "var_bol3")
	private Boolean promotionated  = Boolean.FALSE;
	
	@Column(name = "pos_operation_item_str_modifier")
	private String modifier;
	
	// Stored in the var_bol1 column and defaults to false.
	@Column(name = "var_bol1")
	private Boolean ignorable  = Boolean.FALSE;
	
	@Column(name = "pos_operation_item_numeric_sent_quantity", precision = 16, scale = 6)
	private BigDecimal sentQuantity;
	
	@Column(name = "var_date_1")
	private LocalDateTime requestedTime;
	
	@Column(name = "var_char_1", length = 40)
	private String relatedProducItem;
	
	@Column(name = "var_char_2", length = 40)
	private String relatedWaiter;
	
	@Column(name = "var_char_3", length = 50)
	private String waiterName;
	
	// Owning side of the parent–child link, written to parent_operation_item_uuid; the parent is
	// fetched eagerly, and its operation and children are left out of JSON so serialization does
	// not loop back.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parent_operation_item_uuid")
	@JsonIgnoreProperties(value = { "operation", "relatedOperation", "relatedDiscountItems" }, allowSetters = true)
	private OperationItem parentAccountItem;
	
	// Inverse side of parentAccountItem; CascadeType.ALL means that persisting, merging or
	// removing a parent line applies the same operation to its discount lines.
	@OneToMany(mappedBy = "parentAccountItem", cascade = CascadeType.ALL,
			fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = "parentAccountItem", allowSetters = true)
	private List<OperationItem> relatedDiscountItems = new ArrayList<OperationItem>();
	
	@Column(name = "pos_operation_item_int_sequence")
	private Integer sequence;

	@Column(name = "pos_operation_item_str_command", length = 10)
	private String command;
	
	@Column(name = "pos_operation_item_enum_meal_time", length = 20)
	@Enumerated(EnumType.STRING)
	private MealTimes mealTime;
	
	// Uuid of the line this one was copied from; isCopyOf and isCopyOfMyParentAccountItem match on
	// it.
	@Column(name = "pos_operation_item_uuid_copy_of")
	private UUID copyOf;
	
	// The transient fields below are never written to the table and are lost whenever the item is
	// reloaded.
	@Transient
	private TriggeredDiscount discountApplie;
	
	@Transient
	private Map<UUID, BigDecimal> prorrateCosts;
		
	@Transient
	private String kitUUID;
	
	@Transient
	private BigDecimal averageCost;
	
	@Transient
	private BigDecimal availability = BigDecimal.ZERO;

	// Quantity still pending after a discount split; getRealQuantity falls back to quantity while
	// this is null.
	@Transient
	private BigDecimal realQuantity;

	@Transient
	private boolean fatherOperationDiscount;
	
	public OperationItem() {
	}

	public OperationItem(UUID uuid) {
		this.uuid = uuid;
	}

	// Copies the pricing, tax, description and restaurant fields, the uuid included, so the copy
	// matches the source in equals. The generic var fields, received, remaining and requested
	// quantities, copyOf and the child list are not copied.
	public OperationItem(OperationItem op) {
		this.quantity = op.getQuantity();
		this.amount = op.getAmount();
		this.presentation =op.getPresentation();
		this.iepsGenerated = op.getIepsGenerated();
		this.taxrateIeps = op.getTaxrateIeps();
		this.ivaGenerated = op.getIvaGenerated();
		this.taxrateIva = op.getTaxrateIva();
		this.itemPrice = op.getItemPrice();
		this.discount = op.getDiscount();
		this.waySale = op.getWaySale();
		this.unitPrice = op.getUnitPrice();
		this.operation = op.getOperation();
		this.description = op.getDescription();
		this.unit = op.getUnit();
		this.setPrice(op.getPrice());
		this.setVisible(op.getVisible());
		this.uuid = op.getUuid();
		this.modifier = op.getModifier();
		this.sequence = op.getSequence();
		this.priceBase = op.getPriceBase();
		this.command = op.getCommand();
		this.mealTime = op.getMealTime();
		this.waiterName = op.getWaiterName();
		this.notes = op.getNotes();
		// getPromotionated returns false instead of null, so this branch always runs and the copy
		// gets the source's flag or false.
		if (op.getPromotionated() != null) {
			this.setPromotionated(op.getPromotionated());
		}
		this.setFatherOperationDiscount(op.isFatherOperationDiscount());
		
		// getRealQuantity falls back to quantity, so a source with quantity 5 and no realQuantity
		// gives the copy an explicit realQuantity of 5.
		this.setRealQuantity(op.getRealQuantity());
		this.requestedTime = op.getRequestedTime();
		if (op.getParentAccountItem() != null)
			this.setParentAccountItem(op.getParentAccountItem());
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(BigDecimal itemPrice) {
		this.itemPrice= itemPrice;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getPriceBase() {
		return priceBase;
	}

	public void setPriceBase(BigDecimal priceBase) {
		this.priceBase = priceBase;
	}

	public BigDecimal getTaxrateIva() {
		return taxrateIva;
	}

	public void setTaxrateIva(BigDecimal taxrateIva) {
		this.taxrateIva = taxrateIva;
	}

	public BigDecimal getTaxrateIeps() {
		return taxrateIeps;
	}
	
	public WaySaleItem getWaySale() {
		return waySale;
	}

	public void setWaySale(WaySaleItem waySale) {
		this.waySale = waySale;
	}

	public void setTaxrateIeps(BigDecimal taxrateIeps) {
		this.taxrateIeps = taxrateIeps;
	}

	public BigDecimal getIvaGenerated() {
		return ivaGenerated;
	}

	public void setIvaGenerated(BigDecimal ivaGenerated) {
		this.ivaGenerated = ivaGenerated;
	}

	public BigDecimal getIepsGenerated() {
		return iepsGenerated;
	}

	public void setIepsGenerated(BigDecimal ieps) {
		this.iepsGenerated = ieps;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getVarCar64() {
		return varCar64;
	}

	public void setVarCar64(String varCar64) {
		this.varCar64 = varCar64;
	}

	public String getVarCar128() {
		return varCar128;
	}

	public void setVarCar128(String varCar128) {
		this.varCar128 = varCar128;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public BigDecimal getVarBigDecimal1() {
		return varBigDecimal1;
	}

	public void setVarBigDecimal1(BigDecimal varBigDecimal1) {
		this.varBigDecimal1 = varBigDecimal1;
	}

	public BigDecimal getVarBigDecimal2() {
		return varBigDecimal2;
	}

	public void setVarBigDecimal2(BigDecimal varBigDecimal2) {
		this.varBigDecimal2 = varBigDecimal2;
	}

	public BigDecimal getVarBigDecimal3() {
		return varBigDecimal3;
	}

	public void setVarBigDecimal3(BigDecimal varBigDecimal3) {
		this.varBigDecimal3 = varBigDecimal3;
	}

	public Boolean getVarBol2() {
		return varBol2;
	}

	public void setVarBol2(Boolean varBol2) {
		this.varBol2 = varBol2;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public BigDecimal getQuantityReceived() {
		return quantityReceived;
	}

	public BigDecimal getRemainingQuantity() {
		return remainingQuantity;
	}

	public void setRemainingQuantity(BigDecimal remainingQuantity) {
		this.remainingQuantity = remainingQuantity;
	}

	public BigDecimal getRequestedQuantity() {
		return requestedQuantity;
	}

	public void setRequestedQuantity(BigDecimal requestedQuantity) {
		this.requestedQuantity = requestedQuantity;
	}

	public void setQuantityReceived(BigDecimal quantityReceived) {
		this.quantityReceived = quantityReceived;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	// A null price flag reads as false, which lets equals compare flags without a null check.
	public Boolean getPrice() {
		return price != null ? price : false;
	}

	public void setPrice(Boolean price) {
		this.price = price;
	}

	// A null flag, for example from an old row, reads as false.
	public Boolean getPromotionated() {
		return this.promotionated != null ? this.promotionated : false;
	}

	public void setPromotionated(Boolean promotionated) {
		this.promotionated = promotionated;
	}
	
	public Boolean getIgnorable() {
		return ignorable;
	}

	public void setIgnorable(Boolean ignorable) {
		this.ignorable = ignorable;
	}

	public BigDecimal getSentQuantity() {
		return sentQuantity;
	}

	public void setSentQuantity(BigDecimal sentQuantity) {
		this.sentQuantity = sentQuantity;
	}
	
	// Treats zero or negative quantities as removed lines; quantity must be non-null.
	public boolean isDeletedProduct() {
		return quantity.compareTo(BigDecimal.ZERO) <= 0;
	}

	public LocalDateTime getRequestedTime() {
		return requestedTime;
	}

	public void setRequestedTime(LocalDateTime requestedTime) {
		this.requestedTime = requestedTime;
	}

	public String getRelatedProducItem() {
		return relatedProducItem;
	}

	public void setRelatedProducItem(String relatedProducItem) {
		this.relatedProducItem = relatedProducItem;
	}

	public String getRelatedWaiter() {
		return relatedWaiter;
	}

	public void setRelatedWaiter(String relatedWaiter) {
		this.relatedWaiter = relatedWaiter;
	}
	
	public OperationItem getParentAccountItem() {
		return parentAccountItem;
	}

	public List<OperationItem> getRelatedDiscountItems() {
		return relatedDiscountItems;
	}

	public void setParentAccountItem(OperationItem parentAccountItem) {
		this.parentAccountItem = parentAccountItem;
	}

	public void setRelatedDiscountItems(List<OperationItem> relatedDiscountItems) {
		this.relatedDiscountItems = relatedDiscountItems;
	}

	public String getModifier() {
		return this.modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}
	
	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getWaiterName() {
		return waiterName;
	}

	public void setWaiterName(String waiterName) {
		this.waiterName = waiterName;
	}

	public MealTimes getMealTime() {
		return mealTime;
	}

	public void setMealTime(MealTimes mealTime) {
		this.mealTime = mealTime;
	}

	public UUID getCopyOf() {
		return copyOf;
	}

	public void setCopyOf(UUID copyOf) {
		this.copyOf = copyOf;
	}

	public TriggeredDiscount getDiscountApplied() {
		return discountApplie;
	}

	public void setDiscountApplied(TriggeredDiscount discountApplied) {
		this.discountApplie = discountApplied;
	}

	public Map<UUID, BigDecimal> getProrrateCosts() {
		return prorrateCosts;
	}

	public void setProrrateCosts(Map<UUID, BigDecimal> prorrateCosts) {
		this.prorrateCosts = prorrateCosts;
	}

	public String getKitUUID() {
		return kitUUID;
	}

	public void setKitUUID(String kitUUID) {
		this.kitUUID = kitUUID;
	}
	
	public BigDecimal getAverageCost() {
		return averageCost;
	}

	public void setAverageCost(BigDecimal averageCost) {
		this.averageCost = averageCost;
	}

	public BigDecimal getAvailability() {
		return availability;
	}

	public void setAvailability(BigDecimal availability) {
		this.availability = availability;
	}

	// With realQuantity null, returns quantity; after a split of 2 from 5, it returns 3 while
	// quantity is still 5.
	public BigDecimal getRealQuantity() {
		if (realQuantity == null) {
			return getQuantity();
		} else {
			return realQuantity;
		}
	}

	public void setRealQuantity(BigDecimal realQuantity) {
		this.realQuantity = realQuantity;
	}

	public boolean isFatherOperationDiscount() {
		return this.fatherOperationDiscount;
	}

	public void setFatherOperationDiscount(boolean fatherOpeerationDiscount) {
		this.fatherOperationDiscount = fatherOpeerationDiscount;
	}

	@Override
	public String toString() {

		return String.format(" %s : %s, quantity: %s, realQuantity: %s, promotioned :%s, isFather:%s", this.getUuid(), this.getDescription(),
				this.getQuantity(), this.getRealQuantity(), this.getPromotionated(), this.isFatherOperationDiscount());
	}

	// Hashes only presentation, operation and sale way; uuid, quantities and prices are left out.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		result = prime * result + ((this.presentation == null) ? 0 : this.presentation.hashCode());
		result = prime * result + ((this.operation == null) ? 0 : this.operation.hashCode());
		result = prime * result + ((this.waySale == null) ? 0 : this.waySale.hashCode());
		return result;
	}

	// Two lines are equal when their promotionated flags match, their uuids match if both are set,
	// their presentations agree on clave and uuid, and their sale way and price flag are the same.
	// For example, two unsaved lines with null uuids for the same presentation and sale way are
	// equal.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OperationItem other = (OperationItem) obj;
		// Collects the flag and uuid checks, which do not return early, while the presentation,
		// sale way and price checks return false at once.
		boolean ban = true;
		
		boolean banProm1 = false;
		
		if (this.getPromotionated() != null) {
			banProm1 = this.getPromotionated();
		}
		
		boolean banProm2 = false;
		if (other.getPromotionated() != null) {
			banProm2 = other.getPromotionated();
		}
		
		if (banProm1 !=  banProm2) {
			ban &= false;
		}
		
		// A null uuid on either side skips this check, so an unsaved line can equal a saved one.
		if (this.getUuid() != null && other.getUuid() != null) {
			if(!other.getUuid().equals(this.getUuid())){
				ban &= false;
			}
		}
		
		if (this.presentation == null) {
			if (other.presentation != null)
				return false;
		} else {
			if (other.presentation == null) {
				return false;
			}
			// Presentations are compared by clave and by uuid text, not by Presentation.equals;
			// this path needs a non-null uuid on both presentations.
			if(!Objects.equals(this.presentation.getClave(), other.presentation.getClave())) {
				return false;
			}
			if(!Objects.equals(this.presentation.getUuid().toString(), other.presentation.getUuid().toString())) {
				return false;
			}
		}
		
		if (this.waySale != other.waySale) {
			return false;
		}
		
		
		// Both sides go through getPrice, so null and false count as the same.
		if (!this.getPrice().equals(other.getPrice())) {
			return false;
		}
		
		return ban;
	}

	// Returns unitPrice times quantity, or zero if either is null; unitPrice 2.5 and quantity 4
	// give 10.0.
	public BigDecimal calculateTotal() {	
		return getUnitPrice() != null && getQuantity() != null ? getUnitPrice().multiply(getQuantity()) : BigDecimal.ZERO;
	}
	
	// Adds the stored base price and both generated taxes; all three must be non-null.
	public BigDecimal calculateTotalOverBasePrice() {
		return this.getPriceBase().add(this.getIepsGenerated()).add(this.getIvaGenerated());
	}
	
	// Any nonzero quantity, negative ones included, goes to TransferredTaxes.solve. A zero
	// quantity skips the solver and zeroes amount, IEPS and IVA, leaving the rates as they are.
	public void calculateTaxes() {
		TransferredTaxes tx = new TransferredTaxes();
		if(quantity.compareTo(BigDecimal.ZERO) != 0) 
			tx.solve(this,presentation);
		else {
			this.setAmount(BigDecimal.ZERO);
			this.setIepsGenerated(BigDecimal.ZERO);
			this.setIvaGenerated(BigDecimal.ZERO);
		}
	}

	// Only a positive quantity reaches the solver; zero or negative quantities zero amount and
	// both generated taxes.
	public void calculateTaxesOverOperationItem() {
		TransferredTaxes tx = new TransferredTaxes();
		if(quantity.compareTo(BigDecimal.ZERO) > 0) 
			tx.solveOverOperationItem(this,presentation);
		else {
			this.setAmount(BigDecimal.ZERO);
			this.setIepsGenerated(BigDecimal.ZERO);
			this.setIvaGenerated(BigDecimal.ZERO);
		}
	}

	// Like calculateTaxesOverOperationItem, but passes typePrice to the buy solver, and a
	// non-positive quantity also zeroes priceBase.
	public void calculateTaxesOverOperationItemOnBuy(Boolean typePrice) {
		TransferredTaxes tx = new TransferredTaxes();
		if(quantity.compareTo(BigDecimal.ZERO) > 0) 
			tx.solveOverOperationItemOnBuy(this,presentation,typePrice);
		else {
			this.setAmount(BigDecimal.ZERO);
			this.setIepsGenerated(BigDecimal.ZERO);
			this.setIvaGenerated(BigDecimal.ZERO);
			this.setPriceBase(BigDecimal.ZERO);
		}
	}
	
	// Always calls the buy solver, with no quantity check, so quantity handling is left to
	// TransferredTaxes.
	public void calculateTaxesOverOperationItemBuy(Boolean taxIncluded) {
		TransferredTaxes tx = new TransferredTaxes();
		tx.solveOverOperationItemBuy(this,presentation,taxIncluded);
	}
	

	

	// Applies a pending split. Quantity becomes realQuantity, taxes are recomputed for it, then
	// amount is set to unitPrice times the new quantity and the discount is cleared.
	public void reset() {
		this.setQuantity(getRealQuantity());
		this.calculateTaxes();
		// Overwrites any amount left by calculateTaxes, so after reset the amount is always
		// unitPrice times quantity.
		this.amount = this.calculateTotal();
		this.setDiscount(BigDecimal.ZERO);
	}

	// Zeroes the amount, both tax rates and both generated taxes, but leaves unitPrice, priceBase
	// and quantity as they are.
	public void setCostAndTaxAs0OnInternals() {
		this.setAmount(BigDecimal.ZERO);
		this.setTaxrateIeps(BigDecimal.ZERO);
		this.setIepsGenerated(BigDecimal.ZERO);
		this.setIvaGenerated(BigDecimal.ZERO);
		this.setTaxrateIva(BigDecimal.ZERO);	
	}
	
	// Matches lines whose parent has the same uuid as parentItem; the parent's uuid must be
	// non-null.
	public static Predicate<OperationItem> isMyParentAccountItem(OperationItem parentItem) {
		return item -> item.getParentAccountItem() != null && item.getParentAccountItem().getUuid().equals(parentItem.getUuid()); 
	}
	
	// Matches lines whose parent uuid equals parentItem's copyOf, to find children of the line
	// that parentItem was copied from.
	public static Predicate<OperationItem> isCopyOfMyParentAccountItem(OperationItem parentItem) {
		return item -> item.getParentAccountItem() != null && item.getParentAccountItem().getUuid().equals(parentItem.getCopyOf());  
	}
	
	// Matches lines copied from operationItem, meaning their copyOf equals its uuid; lines with no
	// copyOf never match.
	public static Predicate<OperationItem> isCopyOf(OperationItem operationItem) {
		return item -> item.getCopyOf() != null && item.getCopyOf().equals(operationItem.getUuid());
	}
	
	// Splits quantity units off this line into a new promotionated line. Starting from quantity 5
	// and a split of 2, this line keeps quantity 5 with realQuantity 3, and the new line has
	// quantity 2 with its own taxes and amount.
	public OperationItem splitLineAccountByDiscountProcess(BigDecimal quantity) {
		OperationItem newOp = null;
		try {

			// OperationItem does not implement Cloneable, so for a plain instance Object.clone
			// throws and the catch block builds the line; a subclass that implements Cloneable
			// gets a shallow copy instead.
			newOp = (OperationItem) this.clone();

		} catch (CloneNotSupportedException e) {
			// Builds the split line from the quantity argument and this line's pricing, tax and
			// restaurant fields; discount, priceBase and the parent link are not carried over.
			newOp = new OperationItem();
			newOp.setRequestedTime(this.getRequestedTime());
			newOp.setQuantity(quantity);
			newOp.setAmount(this.amount);
			newOp.setPresentation(this.presentation);
			newOp.setOperation(this.operation);
			newOp.setDescription(this.description);
			newOp.setUnit(this.unit);
			newOp.setWaySale(this.waySale);
			newOp.setIepsGenerated(this.iepsGenerated);
			newOp.setIvaGenerated(this.ivaGenerated);
			newOp.setUnitPrice(this.unitPrice);
			// A fresh uuid keeps the new line from matching its source in equals' uuid check.
			newOp.setUuid(UUID.randomUUID());
			newOp.setPrice(true);
			newOp.setTaxrateIeps(this.getTaxrateIeps());
			newOp.setTaxrateIva(this.getTaxrateIva());
			newOp.setVisible(true);
			newOp.setModifier(this.getModifier());
			newOp.setSequence(this.sequence);
			newOp.setNotes(this.notes);
			newOp.setMealTime(this.mealTime);
			newOp.setWaiterName(this.waiterName);
			newOp.setCommand(this.command);
		}

		// Only realQuantity drops here, while quantity stays unchanged until reset copies
		// realQuantity into it.
		this.setRealQuantity(this.getQuantity().subtract(quantity));
		newOp.calculateTaxes();
		newOp.setAmount(newOp.calculateTotal());

		// Still uses the unchanged quantity, so this line's amount covers all units until reset
		// runs.
		this.amount = this.calculateTotal();
		this.setVisible(true);

		// Flags this line as the source of the split and the returned line as promotionated, which
		// also makes the two unequal.
		this.setFatherOperationDiscount(true);
		newOp.setPromotionated(true);

		return newOp;
	}
	
}
