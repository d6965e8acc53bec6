/*
 * Stores a client's UUID as the target of a shared relationship row, giving an enterprise its own
 * client list.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.Client;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ClientsCatalog extends ManyToManyRelationship {
	public ClientsCatalog() {
	}

	public ClientsCatalog(UUID uuid) {
		super(uuid);
	}

	public void setClient(Client category) {
		setEntityUuid(category.getUuid());
	}
}
