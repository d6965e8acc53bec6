/*
 * Catalog row connecting an enterprise to a Provider through the Provider's UUID, stored in the
 * inherited entityUuid column.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.Provider;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ProvidersCatalog extends ManyToManyRelationship {
	public ProvidersCatalog() {
	}

	public ProvidersCatalog(UUID uuid) {
		super(uuid);
	}

	public void setProvider(Provider provider) {
		setEntityUuid(provider.getUuid());
	}
}
