package io.tellevan.UltimatePOS.domain.impresionArea.dto;

import java.util.UUID;

/**
 * One row of the printing area listing. A Criteria projection fills it, so its property names are
 * the projection aliases.
 */
public class ImpresionAreaDTO {

	private UUID uuid;

	private String name;

	private Boolean enabled;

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

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

}
