/*
 * Mutable bean for one waste row, with one getter and setter per field and no checks. Place and
 * warehouse are held as names rather than ids, and any field not set stays null.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * One row of the waste list, with place and warehouse names.
 */
public class WasteDTO {

	private UUID uuid;
	/**
	 * The folio is held as text exactly as set; it is never parsed as a number here.
	 */
	private String folio;
	/**
	 * createdOn has no time zone attached.
	 */
	private LocalDateTime createdOn;
	private String placeName;
	private String warehouseName;
	private String description;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public LocalDateTime getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(LocalDateTime createdOn) {
		this.createdOn = createdOn;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public void setWarehouseName(String warehouseName) {
		this.warehouseName = warehouseName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
