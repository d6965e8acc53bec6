package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.TaxpayerCodeCatalog;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A taxpayer code (RFC) with the business name and email invoices are issued to. It is shared
 * between enterprises through TaxpayerCodeCatalog rows, and clients point to it.
 */
@Entity
@Table(name = "tbl_tax_payer_code", indexes = {
		@Index(columnList = "tax_payer_code_str_code"),
		@Index(columnList = "usr_user_uuid_owner")
})
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class TaxPayerCode implements Auditable, Serializable, SerializedEntity {

	@Id
	@Column(name = "tax_payer_code_uuid_uuid")
	private UUID uuid;

	// Lookups by code compare it upper-cased, so it is expected to be stored that way.
	@Column(name = "tax_payer_code_str_code", length = 14)
	private String code;

	@Column(name = "tax_payer_code_str_email")
	private String email;

	@Column(name = "tax_payer_code_str_business_name")
	private String businessName;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	@Embedded
	@JsonIgnoreProperties(value = "mapRepresentation", allowSetters = true)
	private Audit audit;

	// Inverse of ThirdPartie.taxPayerCode; the clients own the link. It has no accessor and is
	// only joined by queries.
	@OneToMany(mappedBy = "taxPayerCode", fetch = FetchType.LAZY)
	private Set<ThirdPartie> clients = new HashSet<>();

	// Not persisted here: the catalog rows are saved apart, keyed by this code's uuid.
	@Transient
	private List<TaxpayerCodeCatalog> catalog = new ArrayList<>();

	public TaxPayerCode() {
	}

	// Sets only the id; every other field stays empty.
	public TaxPayerCode(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public List<TaxpayerCodeCatalog> getCatalog() {
		return catalog;
	}

	public void setCatalog(List<TaxpayerCodeCatalog> catalog) {
		this.catalog = catalog;
	}
}
