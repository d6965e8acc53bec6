package io.tellevan.UltimatePOS.domain.dto.itemCategory;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.util.List;

/**
 * Moves a list of items, given by UUID strings, to one category, also given by UUID string.
 */
public class AssignCategoryDTO implements SerializedEntity {

	private String category;

	private List<String> items;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<String> getItems() {
		return items;
	}

	public void setItems(List<String> items) {
		this.items = items;
	}

}
