/*
 * Holds one folio counter per place, or per enterprise, for each document type, with the bounds of
 * its range and an owner. A caller reads folio as the number to hand out, calls incrementFolio,
 * and then saves the row. resetFolio sets the counter back to initialFolio. Both methods change
 * only the in-memory field, which reaches the table when the persistence context flushes.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Folio counter of one document type at a place. folio holds the next number to hand out; it is
 * printed after placeCode, e.g. "A1-000042".
 */
@Entity
@Table(name = "pos_folio", indexes = {
		@Index(columnList = "usr_place_uuid_place"),
		@Index(columnList = "usr_enterprise_uuid_enterprise"),
		@Index(columnList = "usr_user_uuid_owner")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Folio implements Serializable, SerializedEntity {

	// No generator is declared, so the uuid is assigned before persisting.
	@Id
	@Column(name = "folio_uuid_uuid")
	private UUID uuid;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_place_uuid_place")
	@JsonIgnoreProperties(value = { "enterprise", "audit", "contacts" }, allowSetters = true)
	private Place place;

	// The column length caps the printed prefix at 20 characters.
	@Column(name = "folio_str_place_code", length = 20)
	private String placeCode;

	// Boxed; incrementFolio unboxes it, so a null folio throws NullPointerException there.
	@Column(name = "folio_int_folio")
	private Integer folio;

	@Column(name = "folio_int_initial_folio")
	private Integer initialFolio;

	// Kept alongside initialFolio as the range's upper bound; neither method reads it.
	@Column(name = "folio_int_final_folio")
	private Integer finalFolio;

	// Stored by constant name in at most 30 characters, so renaming a TypeFolio constant orphans
	// the rows that hold the old name.
	@Enumerated(EnumType.STRING)
	@Column(name = "folio_enum_type", length = 30)
	private TypeFolio type;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	// Set on counters kept per enterprise rather than per place.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_enterprise_uuid_enterprise")
	private Enterprise enterprise;

	/**
	 * Moves the counter to the next number. finalFolio is not checked.
	 */
	public void incrementFolio() {
		// Unboxes, adds one and reboxes: 41 becomes 42. At Integer.MAX_VALUE the int addition
		// wraps to Integer.MIN_VALUE without an error.
		this.folio = this.folio + 1;
	}

	/**
	 * Puts the counter back to initialFolio.
	 */
	public void resetFolio() {
		// Copies the reference. If initialFolio is null, the counter becomes null and the next
		// incrementFolio throws.
		this.folio = this.initialFolio;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	public String getPlaceCode() {
		return placeCode;
	}

	public void setPlaceCode(String placeCode) {
		this.placeCode = placeCode;
	}

	public Integer getFolio() {
		return folio;
	}

	public void setFolio(Integer folio) {
		this.folio = folio;
	}

	public Integer getInitialFolio() {
		return initialFolio;
	}

	public void setInitialFolio(Integer initialFolio) {
		this.initialFolio = initialFolio;
	}

	public Integer getFinalFolio() {
		return finalFolio;
	}

	public void setFinalFolio(Integer finalFolio) {
		this.finalFolio = finalFolio;
	}

	public TypeFolio getType() {
		return type;
	}

	public void setType(TypeFolio type) {
		this.type = type;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}
}
