/*
 * Holds one row of the item listing as independent get/set properties, with no checks and no
 * derived values, so whatever fills the row decides which properties stay null.
 */
package io.tellevan.UltimatePOS.domain.dto.item;

import io.tellevan.UltimatePOS.domain.ItemType;

import java.util.UUID;

/**
 * One row of the item listing: the item with the names of its measure unit and category.
 */
public class ItemCrudView {

	private UUID uuid;

	private String description;

	/**
	 * A plain name rather than a reference, so the row carries no link back to the measure unit
	 * itself; the same holds for category below.
	 */
	private String measureUnit;

	private ItemType itemType;

	private String satKey;

	private String category;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public String getSatKey() {
		return satKey;
	}

	public void setSatKey(String satKey) {
		this.satKey = satKey;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

}
