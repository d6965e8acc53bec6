package io.tellevan.UltimatePOS.domain.dto;

import java.util.UUID;

/**
 * Id and name of a provider of an item.
 */
public class ProviderDTO {

	private UUID uuid;

	private String name;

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

}
