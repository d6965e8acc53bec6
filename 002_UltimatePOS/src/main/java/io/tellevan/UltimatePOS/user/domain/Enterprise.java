package io.tellevan.UltimatePOS.user.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.sat.domain.TaxRegime;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A company of an owner, with its fiscal data and the credentials of the invoicing service
 * (client_id to sucursal). It is soft-deleted through the deleted flag.
 */
@Entity
@Table(name = "usr_enterprise")
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Enterprise implements Auditable, Serializable {

	private static final long serialVersionUID = 1L;

	// No generator is declared, so the uuid is set before persisting.
	@Id
	private UUID uuid;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private User owner;

	private Boolean deleted = Boolean.FALSE;

	// RFC of the enterprise, the issuer's rfc on its invoices.
	private String taxpayerCode;

	@ManyToOne(fetch = FetchType.LAZY)
	private TaxRegime taxRegime;

	@Embedded
	private Direction fiscalAddress;

	// Contact owns the foreign key, so each contact's enterprise must point back here.
	@OneToMany(mappedBy = "enterprise", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	private Set<Contact> contacts = new HashSet<>();

	private String client_id;

	private String client_secret;

	private String username;

	private String password;

	private String scope;

	private String access_token;

	private String sucursal;

	@Embedded
	private Audit audit;

	public Enterprise() {
	}

	/**
	 * Sets only the id; BaseSerializer.softHydrateObject builds references this way.
	 */
	public Enterprise(UUID uuid) {
		this.uuid = uuid;
	}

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

	public User getOwner() {
		return owner;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getTaxpayerCode() {
		return taxpayerCode;
	}

	public TaxRegime getTaxRegime() {
		return taxRegime;
	}

	public Direction getFiscalAddress() {
		return fiscalAddress;
	}

	public Set<Contact> getContacts() {
		return contacts;
	}

	public String getClient_id() {
		return client_id;
	}

	public String getClient_secret() {
		return client_secret;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getScope() {
		return scope;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getSucursal() {
		return sucursal;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

}
