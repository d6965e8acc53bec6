/*
 * Holds the data for one category button as get/set properties, with no logic between them.
 * Because each query fills only some properties, any of them may be null on a given instance, and
 * callers must check a property before relying on it.
 */
package io.tellevan.UltimatePOS.domain.dto.itemCategory;

import io.tellevan.UltimatePOS.domain.ItemCategoryType;
import io.tellevan.UltimatePOS.domain.ItemCategoryTypeNode;

import java.util.UUID;

/**
 * Category as shown on a button. Each query projects only some of these properties.
 */
public class ItemCategoryBtnDTO {

	private UUID uuid;

	private String name;

	/**
	 * Stored as a String; nothing here checks its form.
	 */
	private String image;

	private String color;

	/**
	 * Id of the parent category; null for a root.
	 */
	private UUID parentUuid;

	/**
	 * typeNode and type are set independently, and nothing in this class keeps the two consistent
	 * with each other.
	 */
	private ItemCategoryTypeNode typeNode;

	private ItemCategoryType type;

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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public UUID getParentUuid() {
		return parentUuid;
	}

	public void setParentUuid(UUID parentUuid) {
		this.parentUuid = parentUuid;
	}

	public ItemCategoryTypeNode getTypeNode() {
		return typeNode;
	}

	public void setTypeNode(ItemCategoryTypeNode typeNode) {
		this.typeNode = typeNode;
	}

	public ItemCategoryType getType() {
		return type;
	}

	public void setType(ItemCategoryType type) {
		this.type = type;
	}

}
