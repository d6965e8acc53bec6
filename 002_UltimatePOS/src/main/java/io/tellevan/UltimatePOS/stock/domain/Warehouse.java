package io.tellevan.UltimatePOS.stock.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.SerializedEntityDestination;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * A stock location of a place. Batches, reserved items and operations point at it. The place is
 * kept as its uuid text, not as a mapped relation; messages about the warehouse go to that place.
 */
@Entity
@Table(name = "stck_warehouse", indexes = { @Index(columnList = "place") })
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Warehouse implements Serializable, SerializedEntityDestination {

	// Left with the default column name "uuid", so the default join columns of the entities that
	// point here come out as warehouse_uuid.
	@Id
	private UUID uuid;

	private String name;

	private String place;

	// A place should have one warehouse flagged for sales and one for purchases and transfers;
	// two flagged warehouses make the single-result lookups throw.
	private Boolean defaultWarehouse;

	private Boolean defaultWarehouseIn;

	private Boolean deleted;

	public Warehouse() {
	}

	public Warehouse(UUID uuid) {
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

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public Boolean getDefaultWarehouse() {
		return defaultWarehouse;
	}

	public void setDefaultWarehouse(Boolean defaultWarehouse) {
		this.defaultWarehouse = defaultWarehouse;
	}

	public Boolean getDefaultWarehouseIn() {
		return defaultWarehouseIn;
	}

	public void setDefaultWarehouseIn(Boolean defaultWarehouseIn) {
		this.defaultWarehouseIn = defaultWarehouseIn;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * A one-element list with a Place holding only the stored place uuid. The place text must be
	 * a UUID, or UUID.fromString throws.
	 */
	@Override
	public List<Place> goingTo() {
		return Arrays.asList(new Place(UUID.fromString(getPlace())));
	}

}
