/*
 * Flat carrier for one contact entry: its UUID, a ContactType, detail and value strings, and a
 * default flag.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.ContactType;

import java.util.UUID;

public class ContactDTO {

	private UUID uuid;

	private ContactType type;

	private String typeDetail;

	private String value;

	/**
	 * Boolean wrapper, so it has three states: null when never set is distinct from an explicit
	 * false, and unboxing it while null throws NullPointerException.
	 */
	private Boolean defaultContact;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public ContactType getType() {
		return type;
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public String getTypeDetail() {
		return typeDetail;
	}

	public void setTypeDetail(String typeDetail) {
		this.typeDetail = typeDetail;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean getDefaultContact() {
		return defaultContact;
	}

	public void setDefaultContact(Boolean defaultContact) {
		this.defaultContact = defaultContact;
	}

}
