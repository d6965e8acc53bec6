/*
 * Holds one dining area as a mutable bean: a no-argument constructor and one getter and setter per
 * field, with no checks. Every field starts null and holds whatever was last set.
 */
package io.tellevan.UltimatePOS.domain.dto.DinningTable;

import java.util.List;
import java.util.UUID;

/**
 * A dining area with its grid size. place, placeName, description and tables are filled only
 * where the query asks for them.
 */
public class DinningTableAreaDTO {

	private UUID uuid;
	private String name;
	private String resolution;
	/**
	 * Boxed, so the grid size can be null rather than zero. A reader that unboxes it gets a
	 * NullPointerException when it was never set.
	 */
	private Integer numOfColumns;
	private Integer numOfRows;
	private String placeName;
	private UUID place;
	private String description;
	/**
	 * The setter keeps the caller's list itself, not a copy, so later changes to that list show
	 * through getTables.
	 */
	private List<DinningTableDTO> tables;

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

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public UUID getPlace() {
		return place;
	}

	public void setPlace(UUID place) {
		this.place = place;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<DinningTableDTO> getTables() {
		return tables;
	}

	public void setTables(List<DinningTableDTO> tables) {
		this.tables = tables;
	}
}
