/*
 * Stores the price of one presentation at one place for a span of time, with an owner, an embedded
 * audit block and a delete flag. Because the class implements Auditable and registers
 * AuditableListener, that listener receives its JPA lifecycle events and reaches the audit block
 * through getAudit and setAudit. The presentation and place links are lazy and trimmed for JSON,
 * so serializing a price does not pull in their larger collections.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Price of a presentation at one place, valid from validFrom (inclusive) to validTo (exclusive).
 */
@Entity
@Table(name = "pos_price_per_place", indexes = {
		@Index(columnList = "pos_presentation_uuid_presentation"),
		@Index(columnList = "usr_place_uuid_place"),
		@Index(columnList = "usr_user_uuid_owner")
})
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class PricePerPlace implements Auditable, Serializable, SerializedEntity {

	// No generation strategy is declared, so the uuid is assigned before saving.
	@Id
	@Column(name = "price_per_place_uuid_uuid")
	private UUID uuid;

	// The listed presentation properties are left out when writing JSON; allowSetters still lets
	// them be read from incoming JSON.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_presentation_uuid_presentation")
	@JsonIgnoreProperties(value = { "kitComponents", "presentationModifiers", "comments" }, allowSetters = true)
	private Presentation presentation;

	// Enterprise, audit and contacts of the place are skipped on output for the same reason as on
	// the presentation.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_place_uuid_place")
	@JsonIgnoreProperties(value = { "enterprise", "audit", "contacts" }, allowSetters = true)
	private Place place;

	// Up to 13 integer digits and 6 decimals, e.g. 12.500000 for a price of twelve and a half.
	@Column(name = "price_per_place_numeric_price", precision = 19, scale = 6)
	private BigDecimal price;

	// With validTo exclusive, a row whose validTo equals the next row's validFrom leaves no
	// instant covered by both prices.
	@Column(name = "price_per_place_tmt_valid_from")
	private Instant validFrom;

	@Column(name = "price_per_place_tmt_valid_to")
	private Instant validTo;

	// Holds the audit values inside this table's row; its map representation is never written to
	// JSON.
	@Embedded
	@JsonIgnoreProperties(value = "mapRepresentation", allowSetters = true)
	private Audit audit;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	// Unlike the Modifier deleted flag this field has no initializer, so it is null until set.
	@Column(name = "price_per_place_is_delete")
	private Boolean delete;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Instant getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Instant validFrom) {
		this.validFrom = validFrom;
	}

	public Instant getValidTo() {
		return validTo;
	}

	public void setValidTo(Instant validTo) {
		this.validTo = validTo;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}
}
