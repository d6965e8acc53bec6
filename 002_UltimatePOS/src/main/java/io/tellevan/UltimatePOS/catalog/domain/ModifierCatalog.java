/*
 * Relationship row whose target UUID comes from a Modifier; only the UUID is kept, not the
 * Modifier itself.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.Modifier;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ModifierCatalog extends ManyToManyRelationship {
	public ModifierCatalog() {
	}

	public ModifierCatalog(UUID uuid) {
		super(uuid);

	}

	public void setModifier(Modifier canalModifier) {
		setEntityUuid(canalModifier.getUuid());
	}

}
