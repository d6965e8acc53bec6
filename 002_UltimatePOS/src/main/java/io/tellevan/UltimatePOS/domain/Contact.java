package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A contact value that belongs to an enterprise, a third party or a place. All three back-links
 * stay out of JSON.
 */
@Entity
@Table(name = "pos_contact", indexes = {
	    @Index(columnList = "type")
	    
	    , @Index(columnList = "enterprise_uuid")
	    , @Index(columnList = "third_partie_uuid")
	    , @Index(columnList = "place_uuid")
	    }
	)
public class Contact implements Serializable{
	
	@Id
	private UUID uuid;
	
	// Stored by enum name.
	@Enumerated(EnumType.STRING)
	private ContactType type;
	
	private String typeDetail;
	
	private String value;
	
	private Boolean defaultContact;
	
	// JsonIgnore keeps this back-link out of JSON in both directions, so it cannot be read or set
	// through JSON.
	@ManyToOne(
			fetch = FetchType.LAZY
			)
	@JsonIgnoreProperties(value ={"contacts"}, allowSetters = true)
	@JsonIgnore
	private Enterprise enterprise;
	
	@ManyToOne(
			fetch = FetchType.LAZY
			)
	@JsonIgnore
	@JsonIgnoreProperties(value ={"contacts"}, allowSetters = true)
	private ThirdPartie thirdPartie;
	
	@ManyToOne(
			fetch = FetchType.LAZY
			)
	@JsonIgnoreProperties(value ={"contacts"}, allowSetters = true)
	@JsonIgnore
	private Place place;

	/**
	 * @return the uuid
	 */
	public UUID getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the type
	 */
	public ContactType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(ContactType type) {
		this.type = type;
	}

	/**
	 * @return the typeDetail
	 */
	public String getTypeDetail() {
		return typeDetail;
	}

	/**
	 * @param typeDetail the typeDetail to set
	 */
	public void setTypeDetail(String typeDetail) {
		this.typeDetail = typeDetail;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the defaultContact
	 */
	public Boolean getDefaultContact() {
		return defaultContact;
	}

	/**
	 * @param defaultContact the defaultContact to set
	 */
	public void setDefaultContact(Boolean defaultContact) {
		this.defaultContact = defaultContact;
	}

	/**
	 * @return the enterprise
	 */
	public Enterprise getEnterprise() {
		return enterprise;
	}

	/**
	 * @param enterprise the enterprise to set
	 */
	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	/**
	 * @return the thirdPartie
	 */
	public ThirdPartie getThirdPartie() {
		return thirdPartie;
	}

	/**
	 * @param thirdPartie the thirdPartie to set
	 */
	public void setThirdPartie(ThirdPartie thirdPartie) {
		this.thirdPartie = thirdPartie;
	}

	/**
	 * @return the place
	 */
	public Place getPlace() {
		return place;
	}

	/**
	 * @param place the place to set
	 */
	public void setPlace(Place place) {
		this.place = place;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only uuid feeds the hash, so a contact must not change its uuid while it sits in a hash
		// set.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so an instance of a subclass never equals a Contact.
		if (getClass() != obj.getClass())
			return false;
		Contact other = (Contact) obj;
		// Two contacts without a uuid are equal only when their values match. All of them hash to
		// 31, which keeps equals and hashCode consistent.
		if (uuid == null) {
			if (other.uuid != null)
				return false;
			if(!Objects.equals(other.value, this.value)) {
				return false;
			}
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}
	
	
}
