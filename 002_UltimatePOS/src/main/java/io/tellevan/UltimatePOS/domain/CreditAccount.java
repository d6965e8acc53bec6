/*
 * A credit line that an enterprise grants to a third party: it holds the granted amount, the
 * amount used, a default validity, a delete flag and an owner user, and it collects the Credit
 * operations charged to it. Audit data is embedded, and the entity is registered with
 * AuditableListener for JPA lifecycle callbacks. Every relation loads lazily, and JSON skips the
 * credits set and the Hibernate proxy fields.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "tbl_credit_account")
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler" ,"credits"})
public class CreditAccount implements Auditable, Serializable, SerializedEntity{


	@Id
	private UUID uuid;
	
	// The JSON view of the enterprise leaves out its audit, owner, tax regime, fiscal address and
	// users; allowSetters still accepts these properties on input.
	@ManyToOne(
		fetch = FetchType.LAZY
		)
	@JoinColumn(name = "fk_enterpise")
	@JsonIgnoreProperties(value = {"audit", "owner", "taxRegime", "fiscalAddress", "users"}, allowSetters = true)
	private Enterprise enterprise;

	@ManyToOne(
			fetch = FetchType.LAZY
			)
	@JoinColumn(name = "fk_third_partie")
	@JsonIgnoreProperties(value = {"enterprise", "contacts", "owner"}, allowSetters = true)
	private ThirdPartie thirdPartie;
	
	// Inverse side mapped by Credit.creditAccount, so adding a credit to this set alone writes no
	// foreign key; the set starts empty rather than null.
	@OneToMany(
			mappedBy = "creditAccount"
			)
	private Set<Credit> credits = new HashSet<>();
	
	@Embedded
	private Audit audit;
	
	// Both amounts start at zero rather than null, so a new account has a defined balance.
	private BigDecimal amount = BigDecimal.ZERO;
	
	private BigDecimal amountUsed = BigDecimal.ZERO;
	
	private BigDecimal validityDefault;
	
	private Boolean delete = false;
	
	// The owner's JSON omits credential and account-state fields such as password, pin, roles and
	// authorities; they can still be set when reading JSON.
	@ManyToOne(
			fetch = FetchType.LAZY
			)
	@JsonIgnoreProperties(value = {"name", "password", "owner", "type", "roles", "enterprises", "places",
			"pin", "authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired", "enabled", "username"}, allowSetters = true)
	private User owner;

	public CreditAccount() {
		super();
	}
	

	public CreditAccount(UUID uuid) {
		super();
		this.uuid = uuid;
	}


	public UUID getUuid() {
		return uuid;
	}


	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}


	public Enterprise getEnterprise() {
		return enterprise;
	}


	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}


	public ThirdPartie getThirdPartie() {
		return thirdPartie;
	}


	public void setThirdPartie(ThirdPartie thirdPartie) {
		this.thirdPartie = thirdPartie;
	}


	public Set<Credit> getCredits() {
		return credits;
	}


	public void setCredits(Set<Credit> credits) {
		this.credits = credits;
	}


	@Override
	public Audit getAudit() {
		return audit;
	}


	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}


	public BigDecimal getAmount() {
		return amount;
	}


	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}


	public BigDecimal getAmountUsed() {
		return amountUsed;
	}


	public void setAmountUsed(BigDecimal amountUsed) {
		this.amountUsed = amountUsed;
	}


	public BigDecimal getValidityDefault() {
		return validityDefault;
	}


	public void setValidityDefault(BigDecimal validityDefault) {
		this.validityDefault = validityDefault;
	}


	public Boolean getDelete() {
		return delete;
	}


	public void setDelete(Boolean delete) {
		this.delete = delete;
	}


	public User getOwner() {
		return owner;
	}


	public void setOwner(User owner) {
		this.owner = owner;
	}
	

}
