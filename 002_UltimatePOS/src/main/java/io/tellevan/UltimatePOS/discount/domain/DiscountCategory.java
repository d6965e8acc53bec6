/*
 * Links one discount to one item category through a DiscountRelation. It carries JPA field
 * mappings but no @Entity annotation, and its uuid has no generator, so the caller must set it.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.ItemCategory;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

public class DiscountCategory {

	@Id
	private UUID uuid;

	@ManyToOne(fetch = FetchType.LAZY)
	private Discount discount;

	@ManyToOne(fetch = FetchType.LAZY)
	private ItemCategory category;

	/**
	 * Stored as the constant's name in the column named here, so renaming a DiscountRelation
	 * constant changes the stored text.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "dsctcat_varchar_32")
	private DiscountRelation relation;

	public Discount getDiscount() {
		return discount;
	}

	public void setDiscount(Discount discount) {
		this.discount = discount;
	}

	public ItemCategory getCategory() {
		return category;
	}

	public void setCategory(ItemCategory category) {
		this.category = category;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public DiscountRelation getRelation() {
		return relation;
	}

	public void setRelation(DiscountRelation relation) {
		this.relation = relation;
	}

}
