/*
 * Carries the parts of one postal address, each in its own field with a plain getter and setter.
 * Nothing is joined, checked or normalized, so any part may be null.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.util.UUID;

/**
 * Plain transfer form of one address of a third party.
 */
public class DirectionDTO {

	private UUID uuid;

	private String street;

	/**
	 * The street number and the interior number are Strings, not numbers, so values with letters
	 * or leading zeros are kept exactly as given.
	 */
	private String number;

	private String intNumber;

	private String suburb;

	private String city;

	/**
	 * The state is held as a code, and the postal code as a String so that its leading zeros are
	 * kept.
	 */
	private String stateCode;

	private String postalCode;

	private String country;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getIntNumber() {
		return intNumber;
	}

	public void setIntNumber(String intNumber) {
		this.intNumber = intNumber;
	}

	public String getSuburb() {
		return suburb;
	}

	public void setSuburb(String suburb) {
		this.suburb = suburb;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
