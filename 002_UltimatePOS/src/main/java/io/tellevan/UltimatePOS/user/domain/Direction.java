package io.tellevan.UltimatePOS.user.domain;

import java.io.Serializable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang3.StringUtils;

/**
 * A postal address. Place and Enterprise embed it, so its fields are columns of their own tables
 * and Criteria reach them as "direction.street" or "fiscalAddress.city". The addresses a third
 * party owns are rows of their own: domain.Direction, an entity that inherits these fields, this
 * class being its mapped superclass too. One class cannot serve both, as an embedded id would
 * become the key of the embedding table.
 */
@Embeddable
@MappedSuperclass
public class Direction implements Serializable {

	private static final long serialVersionUID = 1L;

	private String street;

	private String number;

	private String intNumber;

	private String suburb;

	private String city;

	private String stateCode;

	private String postalCode;

	private String country;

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

	/**
	 * The address on one line, its non-empty parts joined by ", " from street to country, e.g.
	 * "Juarez, 12, Centro, Puebla, PUE, 72000, MEX". An address with no parts gives "".
	 */
	@Override
	public String toString() {
		return Stream.of(street, number, intNumber, suburb, city, stateCode, postalCode, country)
				.filter(StringUtils::isNotEmpty).collect(Collectors.joining(", "));
	}

}
