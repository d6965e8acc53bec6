package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A setting stored as a code and a text value, scoped to an enterprise, a place or a register.
 * Every subtype (Config, Profile, PrinterConfig...) shares the single pos_config table, told apart
 * by the dtype column.
 */
@Entity
@Table(name = "pos_config")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class AbstractConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	// No generator is declared, so the uuid is set before persisting.
	@Id
	private UUID uuid;

	private String code;

	private String value;

	@ManyToOne(fetch = FetchType.LAZY)
	private Enterprise enterprise;

	@ManyToOne(fetch = FetchType.LAZY)
	private Place place;

	@ManyToOne(fetch = FetchType.LAZY)
	private Register register;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

}
