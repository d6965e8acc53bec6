/*
 * Records an Item's UUID in a relationship row; the discriminator marks the row as an item link.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.Item;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ItemsCatalog extends ManyToManyRelationship {
	public ItemsCatalog() {
	}

	public ItemsCatalog(UUID uuid) {
		super(uuid);

	}

	public void setItem(Item item) {
		setEntityUuid(item.getUuid());
	}

}
