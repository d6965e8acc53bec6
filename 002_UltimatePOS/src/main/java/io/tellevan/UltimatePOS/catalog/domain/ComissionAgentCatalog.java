/*
 * Relationship entity whose row points at a ComissionAgent by UUID only; the agent object itself
 * is not kept in the row.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.ComissionAgent;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ComissionAgentCatalog extends ManyToManyRelationship {
	public ComissionAgentCatalog() {
	}

	public ComissionAgentCatalog(UUID uuid) {
		super(uuid);

	}

	public void setComissionAgent(ComissionAgent comissionAgent) {
		setEntityUuid(comissionAgent.getUuid());
	}

	

}
