/*
 * Describes the presentation used as a kit component with four get/set properties: its id, clave,
 * type and description.
 */
package io.tellevan.UltimatePOS.domain.dto.presentation;

import io.tellevan.UltimatePOS.domain.PresentationType;

import java.util.UUID;

/**
 * Presentation used as a component of a kit.
 */
public class PresentationComponentDTO {

	private UUID uuid;

	/**
	 * Kept as the String it is given; this class checks neither its format nor its uniqueness.
	 */
	private String clave;

	private PresentationType type;

	private String description;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public PresentationType getType() {
		return type;
	}

	public void setType(PresentationType type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
