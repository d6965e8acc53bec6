/*
 * Maps a dining area of a place to cmd_dinning_table_area: a name, a resolution string, a grid
 * size, a description, the owning place and an embedded Audit. The class registers
 * AuditableListener, and that listener reaches the audit through the Auditable getter and setter.
 * Nothing here places tables on the grid or checks its bounds.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.Serializable;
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
 * Floor area of a place where dinning tables are laid out on a grid of numOfColumns by numOfRows
 * cells.
 */
@Entity
@Table(name = "cmd_dinning_table_area", indexes = { @Index(columnList = "usr_place_uuid_place") })
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class DinningTableArea implements Auditable, Serializable, SerializedEntity {

	// Left at the default column name, so that DinningTable's join column stays
	// dinning_table_area_uuid.
	@Id
	private UUID uuid;

	@Column(name = "dinning_table_area_str_name")
	private String name;

	// Free text, stored as given; nothing here parses it.
	@Column(name = "dinning_table_area_str_resolution")
	private String resolution;

	// Columns by rows gives the cell count, e.g. 4 columns and 3 rows make 12 cells. Both are
	// boxed and may be null, and no check keeps them positive.
	@Column(name = "dinning_table_area_int_num_of_columns")
	private Integer numOfColumns;

	@Column(name = "dinning_table_area_int_num_of_rows")
	private Integer numOfRows;

	@Column(name = "dinning_table_area_str_description")
	private String description;

	// Lazy place. JSON output skips the place's enterprise, audit and contacts, so serializing an
	// area stops at the place itself, while allowSetters still lets incoming JSON fill them.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_place_uuid_place")
	@JsonIgnoreProperties(value = { "enterprise", "audit", "contacts" }, allowSetters = true)
	private Place place;

	// The audit's columns live in this table. Its mapRepresentation is left out of JSON output but
	// is still accepted on input.
	@Embedded
	@JsonIgnoreProperties(value = "mapRepresentation", allowSetters = true)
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

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public Integer getNumOfColumns() {
		return numOfColumns;
	}

	public void setNumOfColumns(Integer numOfColumns) {
		this.numOfColumns = numOfColumns;
	}

	public Integer getNumOfRows() {
		return numOfRows;
	}

	public void setNumOfRows(Integer numOfRows) {
		this.numOfRows = numOfRows;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	// Passing null here writes nulls to every embedded audit column on the next flush.
	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}
}
