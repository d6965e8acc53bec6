/*
 * Base JPA entity for every catalog link: one row ties an enterprise to the UUID of some other
 * record, and subclasses differ only in which setter fills that UUID. Because inheritance is
 * SINGLE_TABLE, all subclasses share tbl_abstract_relationship and are told apart by JPA's
 * discriminator column.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tbl_abstract_relationship")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ManyToManyRelationship implements Serializable {

	@Id
	@Column(name = "ar_uuid_uuid")
	private UUID uuid;

	/**
	 * Loaded lazily, so reading it outside an open persistence context may fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ar_enterprise_uuid_uuid")
	private Enterprise enterprise;

	/**
	 * Holds just the target's UUID rather than a mapped association, so no foreign key to the
	 * target table is declared here.
	 */
	@Column(name = "ar_abstract_entity_uuid_uuid")
	private UUID entityUuid;

	public ManyToManyRelationship() {
	}

	public ManyToManyRelationship(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	
	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enteprise) {
		this.enterprise = enteprise;
	}

	public UUID getEntityUuid() {
		return entityUuid;
	}

	public void setEntityUuid(UUID entityUuid) {
		this.entityUuid = entityUuid;
	}

}
