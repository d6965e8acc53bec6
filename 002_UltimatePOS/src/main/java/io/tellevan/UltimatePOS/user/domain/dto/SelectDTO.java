package io.tellevan.UltimatePOS.user.domain.dto;

import java.util.UUID;

/**
 * An option of a selection list: the id and the text shown.
 */
public class SelectDTO {

	private UUID uuid;

	private String text;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
