package io.tellevan.UltimatePOS.domain.dto.presentation;

import java.util.UUID;

/**
 * Clave to look up, with the uuid of the presentation that already owns it when updating.
 */
public class SearchClaveDTO {

	private String clave;

	private UUID uuid;

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

}
