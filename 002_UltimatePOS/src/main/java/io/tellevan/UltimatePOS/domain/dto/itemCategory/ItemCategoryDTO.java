package io.tellevan.UltimatePOS.domain.dto.itemCategory;

import java.util.UUID;

/**
 * Id and name of the category of an item.
 */
public class ItemCategoryDTO {

	private UUID uuid;

	private String name;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
