/*
 * JPA entity for a register that belongs to one place. AuditableListener is registered on the
 * class and works through the Auditable getAudit and setAudit pair.
 */
package io.tellevan.UltimatePOS.user.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A cash register (point of sale) of a place.
 */
@Entity
@Table(name = "usr_register")
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Register implements Auditable, Serializable {

	private static final long serialVersionUID = 1L;

	// No generator is declared, so the uuid is set before persisting.
	@Id
	private UUID uuid;

	private String name;

	// A lazy many-to-one with the default join column place_uuid, so each register row holds at
	// most one place.
	@ManyToOne(fetch = FetchType.LAZY)
	private Place place;

	// Embedded, so the audit fields are columns of usr_register itself, with no separate table.
	@Embedded
	private Audit audit;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

}
