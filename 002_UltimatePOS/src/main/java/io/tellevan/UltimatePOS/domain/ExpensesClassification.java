/*
 * Maps an expense classification to pos_expenses_classification as an audited entity, with
 * AuditableListener registered and the Auditable accessors exposed for it. The stored fields are
 * plain values plus a lazy owner. The catalog list lives only in memory: a caller fills or reads
 * it around this object and stores those rows separately. Removal sets the delete flag rather than
 * dropping the row, so any read that must skip deleted classifications has to check that flag.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.ExpensesClassificationCatalog;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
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
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Expense account a provider's purchases are classified under; its name becomes the charge type
 * of those buy orders. It is shared between enterprises through ExpensesClassificationCatalog rows
 * and soft-deleted through the delete flag.
 */
@Entity
@Table(name = "pos_expenses_classification", indexes = {
		@Index(columnList = "usr_user_uuid_owner")
})
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ExpensesClassification implements Auditable, Serializable, SerializedEntity {

	// No generator is declared, so the uuid is assigned before persisting.
	@Id
	@Column(name = "expenses_classification_uuid_uuid")
	private UUID uuid;

	@Column(name = "expenses_classification_str_name")
	private String name;

	// The field name is a SQL keyword. The prefixed column name keeps it out of the generated SQL,
	// as it does for the delete field.
	@Column(name = "expenses_classification_str_key")
	private String key;

	@Column(name = "expenses_classification_str_description")
	private String description;

	// Lazy owner. Unlike on ClientPaymentBalance, it is not hidden from JSON, so serializing a
	// classification reaches this proxy.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	@Embedded
	@JsonIgnoreProperties(value = "mapRepresentation", allowSetters = true)
	private Audit audit;

	// New instances start as not deleted.
	@Column(name = "expenses_classification_is_delete")
	private Boolean delete = Boolean.FALSE;

	// Neither persisted nor serialized; the catalog rows are saved apart, keyed by this uuid.
	@Transient
	@JsonIgnore
	private List<ExpensesClassificationCatalog> catalog = new ArrayList<>();

	// JPA needs this no-argument constructor to build instances when it loads rows.
	public ExpensesClassification() {
	}

	// Sets only the id; every other field keeps its default.
	public ExpensesClassification(UUID uuid) {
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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public Boolean getDelete() {
		return delete;
	}

	// The flag is boxed, so a null passed here is stored as null. A check such as
	// Boolean.TRUE.equals(getDelete()) then treats the row as not deleted.
	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	// Returns the live list, not a copy, so adding to it changes this object. After
	// setCatalog(null), this returns null.
	public List<ExpensesClassificationCatalog> getCatalog() {
		return catalog;
	}

	public void setCatalog(List<ExpensesClassificationCatalog> catalog) {
		this.catalog = catalog;
	}
}
