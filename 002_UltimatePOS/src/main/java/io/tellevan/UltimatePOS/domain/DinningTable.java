/*
 * Persists one table in a dining area: its position and size for drawing, the chairs shown around
 * it, its guest count, its status and the user who owns it. The UUID key has no generator, so
 * callers must assign it before saving. The owner and area foreign-key columns are indexed so
 * lookups by either stay cheap. AuditableListener is registered for the entity and reaches the
 * embedded audit data through the Auditable getter and setter.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cmd_dinning_table", indexes = { @Index(columnList = "owner_uuid"),
		@Index(columnList = "dinning_table_area_uuid") })
@EntityListeners (AuditableListener.class)
public class DinningTable implements Auditable, Serializable, SerializedEntity {

	private static final long serialVersionUID = 2316774795111688431L;

	@Id
	private UUID uuid;
	private String name;
	// Boxed, so it stays null until a guest count is set, unlike the primitive layout fields,
	// which default to zero.
	private Integer commensals;

	// Coordinates relative to their field drawing
	private double coordinateX;
	private double coordinateY;

	// Table size
	private double size;

	// Here are related the chairs we'll see in the side of every table
	private int numOfChairs;

	// Loaded eagerly whenever a table is read, but Jackson skips it, so a table's JSON output
	// carries no area; code that needs the area must call the getter.
	@ManyToOne (
			fetch = FetchType.EAGER
	)
	@JsonIgnore
	private DinningTableArea dinningTableArea;

	// Stored as the constant's name rather than its ordinal, so reordering the enum's constants
	// does not change what existing rows mean.
	@Enumerated (
			EnumType.STRING
	)
	private DinnigTableStatus dinnigTableStatus;

	// Fetched lazily. On output Jackson drops the user's credential, role and account fields,
	// while allowSetters still lets those properties be read from incoming JSON.
	@ManyToOne (
			fetch = FetchType.LAZY
	)
	@JsonIgnoreProperties (
			value = { "password", "owner", "type", "roles", "enterprises", "places", "pin", "enabled", "username",
					"authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired" },
			allowSetters = true
	)
	private User owner;

	// Audit columns are kept inline in this entity's own row rather than in a separate table.
	@Embedded
	private Audit audit;

	// No-argument constructor that JPA needs to build instances when loading rows.
	public DinningTable() {
	}

	// Sets only the key, for example to reference an existing table by UUID without loading it.
	public DinningTable(UUID uuid) {
		this.uuid = uuid;
	}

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

	public Integer getCommensals() {
		return commensals;
	}

	public void setCommensals(Integer commensals) {
		this.commensals = commensals;
	}

	public DinningTableArea getDinningTableArea() {
		return dinningTableArea;
	}

	public void setDinningTableArea(DinningTableArea dinningTableArea) {
		this.dinningTableArea = dinningTableArea;
	}

	public DinnigTableStatus getDinnigTableStatus() {
		return dinnigTableStatus;
	}

	public void setDinnigTableStatus(DinnigTableStatus dinnigTableStatus) {
		this.dinnigTableStatus = dinnigTableStatus;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public double getCoordinateX() {
		return coordinateX;
	}

	public void setCoordinateX(double coordinateX) {
		this.coordinateX = coordinateX;
	}

	public double getCoordinateY() {
		return coordinateY;
	}

	public void setCoordinateY(double coordinateY) {
		this.coordinateY = coordinateY;
	}

	public int getNumOfChairs() {
		return numOfChairs;
	}

	public void setNumOfChairs(int numOfChairs) {
		this.numOfChairs = numOfChairs;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

}
