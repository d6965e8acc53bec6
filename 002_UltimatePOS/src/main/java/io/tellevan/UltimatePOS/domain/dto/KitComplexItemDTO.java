/*
 * Describes one kit component in flat form: string identifiers for the component, its kit,
 * presentation, item and modifier, plus a quantity, a KitComponentType, two Boolean flags and a
 * clave. Every field starts null and has a plain getter and setter, and the class derives or
 * checks nothing.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.KitComponentType;

import java.math.BigDecimal;

public class KitComplexItemDTO {
	/**
	 * Identifiers are kept as strings, not UUID objects, so any parsing or format check falls to
	 * whoever reads them.
	 */
	private String uuid;
	private String kitUuid;
	private String presentationUuid;
	private String itemUuid;
	private BigDecimal quantity;
	private KitComponentType type;
	/**
	 * price and visible are Boolean wrappers, so null (never set) is distinct from false, and
	 * unboxing a null throws NullPointerException.
	 */
	private Boolean price;
	private Boolean visible;
	private String modifierUuid;
	private String clave;

	public String getUuid() {
		return uuid;
	}

	public String getKitUuid() {
		return kitUuid;
	}

	public String getPresentationUuid() {
		return presentationUuid;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public KitComponentType getType() {
		return type;
	}

	public Boolean getPrice() {
		return price;
	}

	public Boolean getVisible() {
		return visible;
	}

	public String getModifierUuid() {
		return modifierUuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setKitUuid(String kitUuid) {
		this.kitUuid = kitUuid;
	}

	public void setPresentationUuid(String presentationUuid) {
		this.presentationUuid = presentationUuid;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public void setType(KitComponentType type) {
		this.type = type;
	}

	public void setPrice(Boolean price) {
		this.price = price;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public void setModifierUuid(String modifierUuid) {
		this.modifierUuid = modifierUuid;
	}

	public String getItemUuid() {
		return itemUuid;
	}

	public String getClave() {
		return clave;
	}

	public void setItemUuid(String itemUuid) {
		this.itemUuid = itemUuid;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

}
