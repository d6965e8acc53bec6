/*
 * JPA link row that records an item category's UUID against an enterprise in the shared
 * relationship table; setCategory needs a non-null category.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.ItemCategory;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class CategoryCatalog extends ManyToManyRelationship {
	public CategoryCatalog() {
	}

	public CategoryCatalog(UUID uuid) {
		super(uuid);

	}

	public void setCategory(ItemCategory category) {
		setEntityUuid(category.getUuid());
	}

}
