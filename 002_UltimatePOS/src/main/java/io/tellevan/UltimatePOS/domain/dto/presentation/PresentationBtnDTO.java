/*
 * Holds what a presentation button shows and limits, as get/set properties with no logic: a label,
 * a color, a type, a price with a minimum and a maximum, and the owning item's id.
 */
package io.tellevan.UltimatePOS.domain.dto.presentation;

import io.tellevan.UltimatePOS.domain.PresentationType;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Presentation as shown on a button.
 */
public class PresentationBtnDTO {

	private UUID uuid;

	private String desc;

	private String color;

	private PresentationType presentationType;

	/**
	 * Price and the two limits are exact BigDecimal values, and any of them may be null.
	 */
	private BigDecimal price;

	/**
	 * Nothing in this class enforces that minimum is at most maximum; whatever fills or reads the
	 * DTO must check that if it matters.
	 */
	private BigDecimal maximum;

	private BigDecimal minimum;

	/**
	 * A bare UUID rather than the item object, so reading it never loads the item.
	 */
	private UUID itemUuid;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public PresentationType getPresentationType() {
		return presentationType;
	}

	public void setPresentationType(PresentationType presentationType) {
		this.presentationType = presentationType;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public UUID getItemUuid() {
		return itemUuid;
	}

	public void setItemUuid(UUID itemUuid) {
		this.itemUuid = itemUuid;
	}

}
