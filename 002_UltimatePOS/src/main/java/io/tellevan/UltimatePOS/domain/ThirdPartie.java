/*
 * Maps one third-party record to the pos_third_partie table as a JPA entity and controls how
 * Jackson writes it as JSON. Scalar fields hold identity and tax settings. Lazy many-to-one links
 * point to the owning user, enterprise, tax payer code, payment method, expenses classification
 * and CFDI use. Directions and contacts are child collections that are saved and deleted along
 * with the record, and the add methods give each child an id and link it back before it joins its
 * set. The uuid has no generator, so it must be set before the entity is persisted.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.ManyToManyRelationship;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * These secondary indexes speed up lookups by email, name, rfc, clave and the owner column, but
 * they do not make those values unique. The class-level Jackson annotation skips the Hibernate
 * proxy internals, so a lazily loaded instance can still be written as JSON.
 */
@Table(name = "pos_third_partie", indexes = {
		@Index(columnList = "email"),
		@Index(columnList = "name"),
		@Index(columnList = "rfc"),
		@Index(columnList = "clave"),
		@Index(columnList = "owner_uuid")
})
@Entity
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@EntityListeners(AuditableListener.class)
public class ThirdPartie implements Auditable, Serializable, SerializedEntity {
	
	// No value is generated for this id, so the caller or the UUID constructor must assign it
	// before persist.
	@Id
	private UUID uuid;	
	
	private String name;
	
	// Field initializers only apply to new objects. Loading a row overwrites them with the stored
	// value, which may be null, so treat these Booleans as nullable.
	private Boolean breakdownIepss=false;
	
	@Column(nullable = true)
	private String email;
	
	// Defaults to a fixed 13-character value, so a new record has an rfc even when none is given.
	// The column holds up to 14 characters.
	@Column(length = 14)
	private String rfc="XAXX010101000";
	
	private Boolean delete=false;
	
	// The link is kept in the third_partie_uuid column of the direction table. With cascade ALL
	// and orphan removal, a direction taken out of this set is deleted on flush, and all
	// directions are deleted with this record.
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "third_partie_uuid")
	private Set<Direction> directions=new HashSet<Direction>();
	
	// The listed user properties, including password and roles, are left out of JSON output.
	// Because allowSetters is true, they are still accepted on input.
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = {"name","password","owner","type","roles","enterprises","places","pin","authorities","accountNonExpired","accountNonLocked","credentialsNonExpired","enabled","username","parent"}, allowSetters = true)
	private User owner;
	
	// Stored as the constant's name, so renaming an InvoiceUse constant leaves rows that hold the
	// old name unreadable.
	@Enumerated(EnumType.STRING)
	private InvoiceUse invoiceUse=InvoiceUse.NORMAL;
	
	// Contact owns the foreign key through its thirdPartie field, so a contact is only linked once
	// that field is set, which addContact does. thirdPartie is left out of JSON output so the
	// back-reference does not recurse.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "thirdPartie", cascade = CascadeType.ALL ,orphanRemoval = true)
	@JsonIgnoreProperties(value = "thirdPartie" ,allowSetters = true)
	private Set<Contact> contacts=new HashSet<Contact>();
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = {"users","owner"},allowSetters = true)
	private Enterprise enterprise; 
	
	@Column(length = 15)
	private String clave;
	
	@Enumerated(EnumType.STRING)
	private ProviderType providerType;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_tax_payer_code")
	private TaxPayerCode taxPayerCode;
	
	// This is the inverse side and has no cascade, so changes to this set are never written from
	// here. It is also never serialized.
	@OneToMany(mappedBy = "thirdPartie", fetch = FetchType.LAZY)
	@JsonIgnore
	private Set<CreditAccount> creditAccounts=new HashSet<>();
	
	@Embedded
	private Audit audit;
	
	@Column(name = "pos_third_partie_boolean_is_internal")
	private Boolean isInternal=false;
	
	@Column(name = "pos_third_partie_string_varchar_255", length = 255)
	public String tradename;
	
	@Column(name = "pos_third_partie_is_payment_receiver")
	public Boolean isPaymentReceiver;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sat_payment_method_uuid_payment_method")
	@JsonIgnoreProperties(value = "owner", allowSetters = true)
	private PaymentMethod paymentMethod;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "expenses_classification_uuid_expenses_classification")
	@JsonIgnoreProperties(value = "owner", allowSetters = true)
	private ExpensesClassification expensesClassification;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sat_use_cfdi_uuid_use_cfdi")
	private UseCfdi useCfdi;
	
	@Column(name = "third_partie_uuid_external_enterprise")
	private UUID externalEnterpriseId;
	
	// Not persisted. The wildcard type accepts any list of a ManyToManyRelationship subtype, but
	// nothing except null can be added through this reference.
	@Transient
	private List<? extends ManyToManyRelationship> catalog=new ArrayList<>();
	
	public ThirdPartie() {
		super();
	}
	
	public ThirdPartie(UUID uuid) {
		super();
		this.uuid = uuid;
	}

	// Copies name, email and rfc, and stores selected as breakdownIepss.
	public ThirdPartie(String name, String lastName, String address, int postalCode, String email, boolean selected, String rfc) {
		super();
		this.name = name;
		this.email = email;
		this.rfc = rfc;
		this.breakdownIepss=selected;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public Boolean getBreakdownIepss() {
		return breakdownIepss;
	}

	public void setBreakdownIepss(Boolean breakdownIepss) {
		this.breakdownIepss = breakdownIepss;
	}


	public String getRfc() {
		return rfc;
	}

	public void setRfc(String rfc) {
		this.rfc = rfc;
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

	public Set<Direction> getDirections() {
		return directions;
	}

	public void setDirections(Set<Direction> directions) {
		this.directions = directions;
	}
	
	// Assigns a random UUID only when the direction has none, so an existing id is kept. It then
	// sets the back-reference before adding, and the set ignores a direction it already holds as
	// equal.
	public void addDirection(Direction direction) {
		if (direction.getUuid()==null) {
			direction.setUuid(UUID.randomUUID());
		}
		direction.setThirdPartie(this);
		this.directions.add(direction);
	}

	public InvoiceUse getInvoiceUse() {
		return invoiceUse;
	}

	public void setInvoiceUse(InvoiceUse invoiceUse) {
		this.invoiceUse = invoiceUse;
	}

	public Set<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(Set<Contact> contacts) {
		this.contacts = contacts;
	}
	
	// Follows the same steps as addDirection. The setThirdPartie call is what makes the contact's
	// row point at this record, because the contact side owns the link.
	public void addContact(Contact contact) {
		if (contact.getUuid()==null) {
			contact.setUuid(UUID.randomUUID());
		}
		contact.setThirdPartie(this);
		this.contacts.add(contact);
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public ProviderType getProviderType() {
		return providerType;
	}

	public void setProviderType(ProviderType providerType) {
		this.providerType = providerType;
	}

	public TaxPayerCode getTaxPayerCode() {
		return taxPayerCode;
	}

	public void setTaxPayerCode(TaxPayerCode taxPayerCode) {
		this.taxPayerCode = taxPayerCode;
	}

	public Set<CreditAccount> getCreditAccounts() {
		return creditAccounts;
	}

	public void setCreditAccounts(Set<CreditAccount> creditAccounts) {
		this.creditAccounts = creditAccounts;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit=audit;
	}
	
	public Boolean getIsInternal() {
		return isInternal;
	}

	public void setIsInternal(Boolean isInternal) {
		this.isInternal = isInternal;
	}

	public String getTradename() {
		return tradename;
	}

	public void setTradename(String tradename) {
		this.tradename = tradename;
	}

	public Boolean getIsPaymentReceiver() {
		return isPaymentReceiver;
	}

	public void setIsPaymentReceiver(Boolean isPaymentReceiver) {
		this.isPaymentReceiver = isPaymentReceiver;
	}
	

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	

	public ExpensesClassification getExpensesClassification() {
		return expensesClassification;
	}

	public void setExpensesClassification(ExpensesClassification expensesClassification) {
		this.expensesClassification = expensesClassification;
	}

	public UseCfdi getUseCfdi() {
		return useCfdi;
	}

	public void setUseCfdi(UseCfdi useCfdi) {
		this.useCfdi = useCfdi;
	}
	

	public UUID getExternalEnterpriseId() {
		return externalEnterpriseId;
	}

	public void setExternalEnterpriseId(UUID externalEnterpriseId) {
		this.externalEnterpriseId = externalEnterpriseId;
	}

	public List<? extends ManyToManyRelationship> getCatalog() {
		return catalog;
	}
	
	public void setCatalog(List<? extends ManyToManyRelationship> catalog) {
		this.catalog = catalog;
	}

}
