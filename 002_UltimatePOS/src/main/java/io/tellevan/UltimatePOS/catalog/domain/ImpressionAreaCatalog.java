/*
 * Single-table relationship row naming an ImpresionArea by UUID, so an enterprise's ImpresionArea
 * entries are listed through rows of the shared table.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ImpressionAreaCatalog extends ManyToManyRelationship {
	public ImpressionAreaCatalog() {
	}

	public ImpressionAreaCatalog(UUID uuid) {
		super(uuid);

	}

	public void setImpressionArea(ImpresionArea expensesClassification) {
		setEntityUuid(expensesClassification.getUuid());
	}

}
