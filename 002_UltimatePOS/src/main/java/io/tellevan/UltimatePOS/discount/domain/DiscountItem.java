/*
 * JPA entity that records one discount applied to an operation, and optionally to one of its
 * items, at a place. It holds the amount, value, type and metadata. Single-table inheritance
 * stores subclasses such as DiscountItemMembership in the same table with their own extra columns.
 * Items form a tree: parentDiscountItem owns the foreign key, and relatedDiscountItems is the
 * inverse list, which cascades every operation to the children. Identity rests on the UUID alone,
 * and copy creates a new identity while sharing the referenced entities.
 */
package io.tellevan.UltimatePOS.discount.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name="dscnt_discount_item")
public class DiscountItem implements Serializable, SerializedEntity {
	private static final long serialVersionUID = 498094543100609397L;
	
	/**
	 * There is no generation annotation, so the UUID must be supplied through the constructor or
	 * setUuid before the item is persisted. equals and hashCode depend on it.
	 */
	@Id
	protected UUID uuid;
	@ManyToOne(fetch = FetchType.EAGER)
	protected Operation operation;
	@ManyToOne(fetch = FetchType.EAGER)
	protected OperationItem operationItem;
	@ManyToOne(fetch = FetchType.EAGER)
	protected Discount discount;
	@ManyToOne(fetch = FetchType.EAGER)
	protected Place place;
	/**
	 * GeneralDiscountOperation adds each discounted item's amount to this value. It starts null,
	 * so it must be set, for example to zero, before that happens.
	 */
	@Column(name="col_double_1")
	protected BigDecimal amount;
	/**
	 * Defaults to false on a new item, and copy also resets it to false.
	 */
	@Column
	protected Boolean deleted = false;
	
	@Column (name="dscnt_discount_item_str_description", length=100)
	protected String description;
	@Column (name="dscnt_discount_item_str_note", length=252)
	protected String note;
	@Column (name="dscnt_discount_item_num_value")
	protected BigDecimal value;
	/**
	 * Stored as the enum constant's name, so renaming a constant changes the text expected in
	 * stored rows.
	 */
	@Column (name="dscnt_discount_item_enum_discount_type", length=50)
	@Enumerated(EnumType.STRING)
	protected DiscountType			 		discountType;
	@Column (name="dscnt_discount_item_enum_apply_to", length=50)
	@Enumerated(EnumType.STRING)
	protected DiscountApplyTo				discountApplyTo;
	@Column (name="dscnt_discount_item_tmt_date_apply")
	protected LocalDateTime					dateApply;
	@Column (name="dscnt_discount_item_enum_generated_by", length=50)
	@Enumerated(EnumType.STRING)
	protected DiscountGenerated				generatedBy;
	@Column (name="dscnt_discount_item_enum_discount_item_type", length=50)
	@Enumerated(EnumType.STRING)
	protected DiscountItemType				discountItemType;
	
	/**
	 * Owning side of the parent link. Setting this on the child is what writes
	 * parent_dscnt_item_uuid.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="parent_dscnt_item_uuid")
	private DiscountItem					parentDiscountItem;
	
	/**
	 * The inverse side, mapped by parentDiscountItem. Adding a child here without also setting its
	 * parent writes no foreign key. Cascade ALL propagates persist and remove from the parent to
	 * its children. The JSON annotation omits each child's back-reference when writing, which
	 * avoids a cycle, but still accepts it when reading.
	 */
	@OneToMany(mappedBy="parentDiscountItem",    cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value={"parentDiscountItem"}, allowSetters=true) 
	protected List<DiscountItem>			relatedDiscountItems = new ArrayList<>();;
	
	public DiscountItem() {
		
	}
	public DiscountItem(UUID uuid) {
		this.uuid=uuid;
	}
	public Operation getOperation() {
		return operation;
	}
	public OperationItem getOperationItem() {
		return operationItem;
	}
	public Discount getDiscount() {
		return discount;
	}
	public Place getPlace() {
		return place;
	}
	public void setOperation(Operation operation) {
		this.operation = operation;
	}
	public void setOperationItem(OperationItem operationItem) {
		this.operationItem = operationItem;
	}
	public void setDiscount(Discount discount) {
		this.discount = discount;
	}
	public void setPlace(Place place) {
		this.place = place;
	}
	
	public UUID getUuid() {
		return uuid;
	}
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public Boolean getDeleted() {
		return deleted;
	}
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
	public DiscountItem getParentDiscountItem() {
		return parentDiscountItem;
	}
	public List<DiscountItem> getRelatedDiscountItems() {
		return relatedDiscountItems;
	}
	public void setParentDiscountItem(DiscountItem parentDiscountItem) {
		this.parentDiscountItem = parentDiscountItem;
	}
	public void setRelatedDiscountItems(List<DiscountItem> relatedDiscountItems) {
		this.relatedDiscountItems = relatedDiscountItems;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public BigDecimal getValue() {
		return value;
	}
	public void setValue(BigDecimal value) {
		this.value = value;
	}
	public DiscountType getDiscountType() {
		return discountType;
	}
	public void setDiscountType(DiscountType discountType) {
		this.discountType = discountType;
	}
	public LocalDateTime getDateApply() {
		return dateApply;
	}
	public void setDateApply(LocalDateTime dateApply) {
		this.dateApply = dateApply;
	}
	public DiscountApplyTo getDiscountApplyTo() {
		return discountApplyTo;
	}
	public void setDiscountApplyTo(DiscountApplyTo discountApplyTo) {
		this.discountApplyTo = discountApplyTo;
	}
	
	public DiscountGenerated getGeneratedBy() {
		return generatedBy;
	}
	public void setGeneratedBy(DiscountGenerated generatedBy) {
		this.generatedBy = generatedBy;
	}
	public DiscountItemType getDiscountItemType() {
		return discountItemType;
	}
	public void setDiscountItemType(DiscountItemType discountItemType) {
		this.discountItemType = discountItemType;
	}
	/**
	 * Hashes only the UUID: 31 plus uuid.hashCode(), or 31 when the UUID is null. Changing the
	 * UUID while the item is in a hash set leaves it unreachable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof test lets a subclass instance equal a plain DiscountItem that has the
		// same UUID. Two items that both have a null UUID also compare equal.
		if (!(obj instanceof DiscountItem))
			return false;
		DiscountItem other = (DiscountItem) obj;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}
	
	/**
	 * Returns a plain DiscountItem with a fresh random UUID and deleted set to false. Operation,
	 * discount, place and parent are shared references, not duplicates. The copy's
	 * relatedDiscountItems starts empty, and subclass fields such as membership are not carried
	 * over. The parent's list does not gain the copy.
	 */
	public DiscountItem copy() {
		DiscountItem copy = new DiscountItem();
		copy.setUuid(UUID.randomUUID());
		copy.setAmount(this.getAmount());
		copy.setDateApply(this.getDateApply());
		copy.setDeleted(false);
		copy.setDescription(this.getDescription());
		copy.setDiscount(this.getDiscount());
		copy.setDiscountApplyTo(this.getDiscountApplyTo());
		copy.setDiscountItemType(this.getDiscountItemType());
		copy.setDiscountType(this.getDiscountType());
		copy.setGeneratedBy(this.getGeneratedBy());
		copy.setNote(this.getNote());
		copy.setOperation(this.getOperation());
		copy.setOperationItem(this.getOperationItem());
		copy.setParentDiscountItem(this.getParentDiscountItem());
		copy.setPlace(this.getPlace());
		copy.setValue(this.getValue());
		return copy;
	}
}
