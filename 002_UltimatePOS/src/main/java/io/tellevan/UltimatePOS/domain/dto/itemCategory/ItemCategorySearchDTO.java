package io.tellevan.UltimatePOS.domain.dto.itemCategory;

import io.tellevan.UltimatePOS.domain.ItemCategoryType;

/**
 * Type and optional name text of a category search.
 */
public class ItemCategorySearchDTO {

	private ItemCategoryType type;

	/**
	 * Matched anywhere in the name, ignoring case; null adds no filter.
	 */
	private String param;

	public ItemCategoryType getType() {
		return type;
	}

	public void setType(ItemCategoryType type) {
		this.type = type;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

}
