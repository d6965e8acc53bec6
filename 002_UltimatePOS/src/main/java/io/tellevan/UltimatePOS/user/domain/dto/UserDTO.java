package io.tellevan.UltimatePOS.user.domain.dto;

import java.util.UUID;

/**
 * Id and names of a user, filled by Criteria projections with these aliases.
 */
public class UserDTO {

	private UUID uuid;

	private String name;

	private String userName;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
