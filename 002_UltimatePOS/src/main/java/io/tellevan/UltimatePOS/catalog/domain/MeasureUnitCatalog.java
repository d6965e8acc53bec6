/*
 * Shared-table link from an enterprise to a MeasureUnit, holding the unit's UUID taken when
 * setMeasureUnit is called.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.MeasureUnit;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class MeasureUnitCatalog extends ManyToManyRelationship {
	public MeasureUnitCatalog() {
	}

	public MeasureUnitCatalog(UUID uuid) {
		super(uuid);

	}

	public void setMeasureUnit(MeasureUnit measureUnit) {
		setEntityUuid(measureUnit.getUuid());
	}

}
