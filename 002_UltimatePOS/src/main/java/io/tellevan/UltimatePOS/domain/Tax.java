/*
 * Tax entity in pos_tax, indexed by type and owner, holding a name, a rate, an amount and a
 * per-unit value for one TaxType owned by a User. The type is stored by constant name. The id has
 * no generator, so it must be set through the constructor or setUuid before saving.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pos_tax", indexes = {@Index(columnList = "type"), @Index(columnList = "owner_uuid")})
public class Tax implements Serializable {

	@Id
	private UUID uuid;

	@Enumerated(EnumType.STRING)
	private TaxType type;

	@Column(length = 256)
	private String name;

	// Up to 13 integer digits and 6 decimals; perUnit below uses the same size, while amount
	// declares no precision.
	@Column(precision = 19, scale = 6)
	private BigDecimal taxrate;

	private BigDecimal amount;

	@Column(precision = 19, scale = 6)
	private BigDecimal perUnit;

	// Fetched lazily; JSON output omits the listed User fields, including password and pin, while
	// still accepting them on input.
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = {"password", "owner", "type", "roles", "enterprises", "places", "pin", "enabled",
									"username", "authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired"},
			allowSetters = true)
	private User owner;

	public Tax() {
	}

	public Tax(UUID uuid) {
		this.uuid = uuid;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getPerUnit() {
		return perUnit;
	}

	public void setPerUnit(BigDecimal perUnit) {
		this.perUnit = perUnit;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public TaxType getType() {
		return type;
	}

	public void setType(TaxType type) {
		this.type = type;
	}

	public BigDecimal getTaxrate() {
		return taxrate;
	}

	public void setTaxrate(BigDecimal taxrate) {
		this.taxrate = taxrate;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
