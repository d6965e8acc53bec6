/*
 * Carries one kit component inside a presentation's payload. It pairs how much of the component is
 * used and two flags with a nested PresentationComponentDTO, which names the presentation that
 * serves as the component.
 */
package io.tellevan.UltimatePOS.domain.dto.kit;

import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationComponentDTO;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Component of a kit presentation in the item create, update and delete payload.
 */
public class KitComponentCrudDTO {

	private UUID uuid;

	/**
	 * BigDecimal keeps the decimal scale exactly, so compare with compareTo: equals also compares
	 * scale, which makes 1.0 and 1.00 unequal.
	 */
	private BigDecimal quantity;

	/**
	 * A wrapper Boolean, so it can be null as well as true or false, and unboxing a null throws
	 * NullPointerException.
	 */
	private Boolean visible;

	/**
	 * A flag, not an amount, as on Kit.
	 */
	private Boolean price;

	private PresentationComponentDTO presentation;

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

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Boolean getPrice() {
		return price;
	}

	public void setPrice(Boolean price) {
		this.price = price;
	}

	public PresentationComponentDTO getPresentation() {
		return presentation;
	}

	public void setPresentation(PresentationComponentDTO presentation) {
		this.presentation = presentation;
	}

}
