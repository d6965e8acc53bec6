/*
 * Holds one presentation found by a search as get/set properties with no logic. Each query
 * projects only some properties, so any property may be null, and callers must check the ones
 * their query does not set. itemUuid ties the row to its item without loading the item.
 */
package io.tellevan.UltimatePOS.domain.dto.presentation;

import io.tellevan.UltimatePOS.domain.PresentationType;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One presentation found by a search. Each query projects only some of these properties.
 */
public class PresentationSearchDTO {

	private UUID uuid;

	private UUID itemUuid;

	private String description;

	/**
	 * quantity and unitPrice are exact BigDecimal values; compare them with compareTo, because
	 * equals also compares scale.
	 */
	private BigDecimal quantity;

	/**
	 * A String kept as given; nothing here checks its format.
	 */
	private String clave;

	private BigDecimal unitPrice;

	/**
	 * Name of the measure unit.
	 */
	private String measureUnit;

	private PresentationType type;

	/**
	 * All lowercase after the first word, unlike the other properties; the bean property is
	 * therefore providerkey, and the getter and setter are getProviderkey and setProviderkey.
	 */
	private String providerkey;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getItemUuid() {
		return itemUuid;
	}

	public void setItemUuid(UUID itemUuid) {
		this.itemUuid = itemUuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
	}

	public PresentationType getType() {
		return type;
	}

	public void setType(PresentationType type) {
		this.type = type;
	}

	public String getProviderkey() {
		return providerkey;
	}

	public void setProviderkey(String providerkey) {
		this.providerkey = providerkey;
	}

}
