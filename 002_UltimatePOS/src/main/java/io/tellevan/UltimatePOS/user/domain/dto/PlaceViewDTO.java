package io.tellevan.UltimatePOS.user.domain.dto;

import java.util.UUID;

/**
 * A place of a user, its address as one line of text.
 */
public class PlaceViewDTO {

	private UUID uuid;

	private String name;

	private String direction;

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

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

}
