/*
 * A plain holder with no JPA mapping, filled through its setters.
 */
package io.tellevan.UltimatePOS.user.domain;

import io.tellevan.UltimatePOS.user.domain.dto.PlaceViewDTO;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

/**
 * A row of the users list: the user, when it was created and its places.
 */
public class UserViewDTO {

	private UUID uuid;

	/**
	 * As in User, userName is the display name and name is the login name.
	 */
	private String userName;

	private String name;

	/**
	 * The user's creation time, with no zone attached.
	 */
	private LocalDateTime createdOn;

	/**
	 * Holds PlaceViewDTO views rather than Place entities, so the row carries no lazy
	 * associations. It is null until set.
	 */
	private List<PlaceViewDTO> places;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocalDateTime getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(LocalDateTime createdOn) {
		this.createdOn = createdOn;
	}

	public List<PlaceViewDTO> getPlaces() {
		return places;
	}

	public void setPlaces(List<PlaceViewDTO> places) {
		this.places = places;
	}

}
