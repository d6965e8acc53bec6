/*
 * Pairs one discount with one presentation and a DiscountRelation value of NOT or APPLY. Both
 * references are declared lazy, and the UUID has no generation annotation, so the caller sets it
 * through setUuid.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.Presentation;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

public class DiscountPresentation {
	@Id
	private UUID uuid;
	@ManyToOne(fetch = FetchType.LAZY)
	private Discount discount;
	@ManyToOne(fetch = FetchType.LAZY)
	private Presentation presentation;
	/**
	 * Stored as the constant's name, so renaming NOT or APPLY changes what stored rows must
	 * contain.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "dscntpres_varchar_32")
	private DiscountRelation	relation;
	
	public Discount getDiscount() {
		return discount;
	}

	public void setDiscount(Discount discount) {
		this.discount = discount;
	}

	public UUID getUuid() {
		return uuid;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}

	public DiscountRelation getRelation() {
		return relation;
	}

	public void setRelation(DiscountRelation relation) {
		this.relation = relation;
	}

}
