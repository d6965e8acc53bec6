/*
 * Relationship entity for zones: setZone copies the Zone's UUID into the shared row, whose
 * enterprise is set separately.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.user.domain.Zone;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ZoneCatalog extends ManyToManyRelationship {

	public ZoneCatalog() {
		super();
	}

	public ZoneCatalog(UUID uuid) {
		super(uuid);
	}

	public void setZone(Zone entity) {
		setEntityUuid(entity.getUuid());
	}

}
