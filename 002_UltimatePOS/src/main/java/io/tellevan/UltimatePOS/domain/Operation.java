/*
 * Point-of-sale operation entity whose subclasses share one table, told apart by the dtype column.
 * It holds line items, payment method descriptions, changelogs, parent and child operations, and
 * reference links to other operations. The item methods find existing lines through OperationItem
 * equality and always point the line back at this operation. The calculateTotales variants then
 * rebuild total, subtotal, IVA, IEPS and discount from the lines. Returns add "reflected" lines
 * whose relatedProducItem holds the original line's uuid string. obtainCurrentItems and
 * obtainExistingProductItems net those reflections against copies of the originals, leaving the
 * stored list unchanged.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.tellevan.UltimatePOS.domain.dto.ReturnDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.sort.SortOperationItem;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.beanutils.BeanUtils;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Single-table inheritance puts every subclass (CreditSalePayment among them) in pos_operation.
 * The indexes cover the discriminator, dates, folios and the foreign-key columns. lastSequence is
 * excluded from JSON because its getter sorts the items list in place, and serializing it would
 * reorder items as a side effect.
 */
@Entity
@Table(name = "pos_operation", indexes = {
		@Index(columnList = "dtype"),
		@Index(columnList = "created_on"),
		@Index(columnList = "folio"),
		@Index(columnList = "status"),
		@Index(columnList = "fiscalFolio"),
		@Index(columnList = "cash_out_uuid"),
		@Index(columnList = "enterprise_uuid"),
		@Index(columnList = "issuer_uuid"),
		@Index(columnList = "owner_uuid"),
		@Index(columnList = "parent_operation_uuid"),
		@Index(columnList = "place_uuid"),
		@Index(columnList = "receiver_uuid"),
		@Index(columnList = "created_by"),
		@Index(columnList = "updated_by"),
		@Index(columnList = "receiver_uuid"),
		@Index(columnList = "register_uuid"),
		@Index(columnList = "supervisor_uuid"),
		@Index(columnList = "usr_enterprise_uuid_enterprise_provider")

	})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties(ignoreUnknown = true, value = { "lastSequence", "hibernateLazyInitializer", "handler", "totalPaymentsIncludingRelatedOperations" })
public class Operation implements Auditable, Serializable, SerializedEntityDestination {

	// The identifier has no generator, so callers must assign it before persisting. equals and
	// hashCode depend on it alone.
	@Id
	private UUID uuid;

	// orphanRemoval means dropping a line from this list deletes its row when the entity is
	// flushed. Hiding each item's "operation" in JSON breaks the item-to-operation cycle while
	// still letting it be set on input.
	@OneToMany(mappedBy = "operation", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotFound(action = NotFoundAction.IGNORE)
	@JsonIgnoreProperties(value = "operation", allowSetters = true)
	private List<OperationItem> items = new ArrayList<>();

	// Filled through addLog, which sets the back reference so the cascade stores each entry with
	// its foreign key.
	@OneToMany(mappedBy = "operation", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@JsonIgnoreProperties(value = "operation", allowSetters = true)
	private Set<OperationChangelog> operationChangelogs = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "receiver_uuid")
	@JsonIgnoreProperties(value = { "owner", "enterprise", "directions", "audit" }, allowSetters = true)
	private ThirdPartie receiver;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "issuer_uuid")
	@JsonIgnoreProperties(value = { "owner", "enterprise", "directions", "contacts", "taxPayerCode", "audit" }, allowSetters = true)
	private ThirdPartie issuer;

	// The hidden properties keep a serialized operation from pulling the cash-out's own sales and
	// people back into the output.
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "sales", "cashier", "owner", "supervisorOpen", "supervisorClose", "register",
			"deposits", "withdrawals", }, allowSetters = true)
	private CashOut cashOut;

	// total, subTotal, totalIva, totalIeps and discount are written by the calculateTotales
	// variants, always rounded HALF_EVEN to scale 6.
	@Column(precision = 19, scale = 6)
	private BigDecimal total;

	@Column(precision = 19, scale = 6)
	private BigDecimal subTotal;

	@Column(precision = 19, scale = 6)
	private BigDecimal totalIva;

	@Column(precision = 19, scale = 6)
	private BigDecimal totalIeps;

	// Unlike most associations here, this one uses the JPA default eager fetch for ManyToOne.
	@ManyToOne
	@JsonIgnoreProperties(value = { "place", "audit" }, allowSetters = true)
	private Register register;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "enterprise", "audit", "contacts" }, allowSetters = true)
	private Place place;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "enterprise", "audit" }, allowSetters = true)
	private Place auxPlace;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "owner", "audit", "users" }, allowSetters = true)
	private Enterprise enterprise;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "name", "password", "owner", "type", "roles", "enterprises", "places", "pin",
			"authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired", "enabled", "username",
			"parent", }, allowSetters = true)
	private User owner;

	@Enumerated(EnumType.STRING)
	private OperationStatus status;

	// Cascades every operation but has no orphanRemoval, so removing a description from the set
	// does not delete its row.
	@OneToMany(mappedBy = "operation", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Set<PaymentMethodsDescription> paymentMethodsDescriptions = new HashSet<>();

	@Column(length = 40)
	private String folio;

	@Column(name = "pos_operation_varchar_cancel_notes", length = 255)
	private String cancelNotes;

	@Embedded
	@JsonIgnoreProperties(value = "mapRepresentation", allowSetters = true)
	private Audit audit;

	// The varCar, varBigDecimal, varLong, varBol and varDateTime columns are given no meaning
	// anywhere in this class. Only their types and lengths differ.
	@Column(length = 32)
	private String varCar32;

	@Column(length = 64)
	private String varCar64;

	@Column(length = 128)
	private String varCar128;

	@Column(length = 256)
	private String varCar256_1;

	@Column(length = 256)
	private String varCar256_2;

	@Column(length = 256)
	private String varCar256_3;

	@Column(precision = 19, scale = 6)
	private BigDecimal varBigDecimal1;

	@Column(precision = 19, scale = 6)
	private BigDecimal varBigDecimal2;

	@Column(name = "var_big_decimal3", precision = 19, scale = 6)
	private BigDecimal varBigDecimal3;

	private Long varLong1;

	private Long varLong2;

	private Long varLong3;

	private Boolean varBol1;

	private Boolean varBol2;

	private Boolean varBol3;

	private LocalDateTime varDateTime1;

	private LocalDateTime varDateTime2;

	private LocalDateTime varDateTime3;

	// Inverse side of parentOperation. Use addRelatedOperation so both sides agree. The cascade
	// persists children along with the parent, and close() changes their status.
	@OneToMany(mappedBy = "parentOperation", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "parentOperation", "relatedOperations" }, allowSetters = true)
	private Set<Operation> relatedOperations = new HashSet<>();

	// Owning side of the parent/child link. It holds the foreign key that relatedOperations is
	// mapped by.
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "items", "audit", "relatedOperations", "warehouse" }, allowSetters = true)
	private Operation parentOperation;

	// Each OperationReferences in this set has referencesFrom pointing here. addReferencesTo keeps
	// that invariant and avoids duplicates. orphanRemoval deletes link rows dropped from the set.
	@OneToMany(cascade = { CascadeType.PERSIST,
			CascadeType.MERGE }, mappedBy = "referencesFrom", fetch = FetchType.LAZY, orphanRemoval = true)
	@JsonIgnoreProperties(value = { "referencesFrom", "receiver", "issuer", "register", "place", "enterprise", "owner",
			"totalPaymentsIncludingRelated", "totalPaymentsIncludingRelatedOperations" }, allowSetters = true)
	private Set<OperationReferences> referencesTo = new HashSet<>();

	// Inverse view of links that target this operation. It is left out of JSON so that two linked
	// operations do not serialize each other endlessly.
	@OneToMany(mappedBy = "referencesTo", fetch = FetchType.LAZY, orphanRemoval = true)
	@JsonIgnore
	private Set<OperationReferences> referencesFrom = new HashSet<>();

	// Sum of the priced items' discounts, as stored by calculateTotales. It is not subtracted from
	// total or subTotal.
	@Column(precision = 19, scale = 6)
	public BigDecimal discount;

	@ManyToOne(fetch = FetchType.LAZY)
	private UseCfdi cUseCfdi;

	@ManyToOne(fetch = FetchType.LAZY)
	private ComissionAgent comissionAgent;

	@Column(precision = 16, scale = 6)
	private BigDecimal comissionPercentage;

	@Enumerated(EnumType.STRING)
	private ComissionStatus comissionStatus;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "place" }, allowSetters = true)
	private Warehouse warehouse;

	@Column(name = "due_date")
	private LocalDateTime dueDate;

	private String fiscalFolio;

	private String bankReference;

	@Enumerated(EnumType.STRING)
	private BuyType buyType;

	@Column(length = 256)
	private String description;

	@Column(name = "charge_type")
	private String chargeType;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tax_payer_code_uuid")
	@JsonIgnoreProperties(value = { "owner", "clients", "audit" }, allowSetters = true)
	private TaxPayerCode taxPayerCode;

	// These transient fields are never persisted. The payedAmount and payment-total getters
	// compute their values each time and never read these fields.
	@Transient
	public BigDecimal payedAmount;

	@Transient
	public BigDecimal totalPaymentsIncludingRelatedOperations;

	@Transient
	public BigDecimal totalPaymentsIncludingRelated;

	@Transient
	public OperationStatus invoiceStatus;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "owner", "audit", "contacts", "creditAccounts", "users" }, allowSetters = true)
	@JoinColumn(name = "usr_enterprise_uuid_enterprise_provider")
	private Enterprise enterpriseProvider;

	@Enumerated(EnumType.STRING)
	@Column(name = "pos_operation_enum_origin", length = 20)
	private OriginOperation origin;

	@Column(name = "pos_operation_str_notes", length = 256)
	private String notes;

	@Column(name = "pos_operation_str_phone", length = 20)
	private String phone;

	@Column(name = "pos_operation_str_email", length = 64)
	private String email;

	@Column(name = "pos_operation_str_contact", length = 64)
	private String contact;

	@Column(name = "pos_operation_is_symbolic_payment")
	private Boolean isSymbolicPayment;

	// New instances start unpaid rather than null. Rows loaded from the database take whatever
	// value the column holds.
	@Column(name = "pos_operation_is_paid")
	private Boolean isPaid = Boolean.FALSE;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "place" }, allowSetters = true)
	@JoinColumn(name = "stck_warehouse_uuid_aux_warehouse")
	private Warehouse auxWarehouse;

	@Column(name = "pos_operation_tmt_date_paid")
	private LocalDateTime datePaid;

	@Column(name = "pos_operation_enum_reception_price_type", length = 20)
	@Enumerated(EnumType.STRING)
	private ReceptionPriceType receptionPriceType;

	// Defaults to false for new instances, like isPaid.
	@Column(name = "pos_operation_advanced_payment")
	private Boolean advancedPayment = Boolean.FALSE;

	@Column(name = "pos_operation_is_internal")
	private Boolean isInternal;

	@Column(name = "pos_operation_dtm_operation_date")
	private LocalDate operationDate;

	@Enumerated(EnumType.STRING)
	@Column(name = "pos_operation_enum_invoice_kind")
	private InvoiceKind invoiceKind;
	
	@Column(name = "pos_operation_is_stamped")
	private Boolean isStamped;
	
	@Column(name = "pos_operation_numeric_partiality")
	private BigDecimal partiality;

	
	// Loaded eagerly with every operation and kept out of JSON.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "payments_uuid_uuid")
	@JsonIgnore
	private Payment payment;

	public BigDecimal getPartiality() {
		return partiality;
	}

	public void setPartiality(BigDecimal partiality) {
		this.partiality = partiality;
	}

	public Payment getPayment() {
		return payment;
	}

	public void setPayment(Payment payment) {
		this.payment = payment;
	}

	
	
	public UseCfdi getcUseCfdi() {
		return cUseCfdi;
	}

	public void setcUseCfdi(UseCfdi cUseCfdi) {
		this.cUseCfdi = cUseCfdi;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public Operation getParentOperation() {
		return parentOperation;
	}

	public void setParentOperation(Operation parentOperation) {
		this.parentOperation = parentOperation;
	}

	public Operation() {

	}

	public Operation(final UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(final UUID uuid) {
		this.uuid = uuid;
	}

	public List<OperationItem> getItems() {
		return items;
	}

	public void setItems(final List<OperationItem> items) {
		this.items = items;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(final OperationStatus status) {
		this.status = status;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(final String folio) {
		this.folio = folio;
	}

	public ComissionAgent getComissionAgent() {
		return comissionAgent;
	}

	public void setComissionAgent(final ComissionAgent comissionAgent) {
		this.comissionAgent = comissionAgent;
	}

	public ComissionStatus getComissionStatus() {
		return comissionStatus;
	}

	public void setComissionStatus(final ComissionStatus comissionStatus) {
		this.comissionStatus = comissionStatus;
	}

	public BigDecimal getComissionPercentage() {
		return comissionPercentage;
	}

	public void setComissionPercentage(final BigDecimal comissionPercentage) {
		this.comissionPercentage = comissionPercentage;
	}

	public ThirdPartie getReceiver() {
		return receiver;
	}

	public void setReceiver(final ThirdPartie receiver) {
		this.receiver = receiver;
	}

	public Register getRegister() {
		return register;
	}

	public void setRegister(final Register register) {
		this.register = register;
	}

	public ThirdPartie getIssuer() {
		return issuer;
	}

	public void setIssuer(final ThirdPartie issuer) {
		this.issuer = issuer;
	}

	@JsonIgnoreProperties(value = { "operation" })
	public Set<PaymentMethodsDescription> getPaymentMethodsDescriptions() {
		return paymentMethodsDescriptions;
	}

	// Sets the back reference on each description before storing the set, so the cascade writes
	// each one with this operation's key. A null set fails in the loop.
	public void setPaymentMethodsDescriptions(
			final Set<PaymentMethodsDescription> paymentMethodsDescriptions) {
		for (final PaymentMethodsDescription pmd : paymentMethodsDescriptions) {
			pmd.setOperation(this);
		}
		this.paymentMethodsDescriptions = paymentMethodsDescriptions;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(final BigDecimal total) {
		this.total = total;
	}

	public BigDecimal getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(final BigDecimal subTotal) {
		this.subTotal = subTotal;
	}

	public CashOut getCashOut() {
		return cashOut;
	}

	public void setCashOut(final CashOut cashOut) {
		this.cashOut = cashOut;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(final Audit audit) {
		this.audit = audit;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(final Place place) {
		this.place = place;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(final Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	public BigDecimal getTotalIva() {
		return totalIva;
	}

	public void setTotalIva(final BigDecimal totalIva) {
		this.totalIva = totalIva;
	}

	public BigDecimal getTotalIeps() {
		return totalIeps;
	}

	public void setTotalIeps(final BigDecimal totalIeps) {
		this.totalIeps = totalIeps;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(final User owner) {
		this.owner = owner;
	}

	public String getVarCar32() {
		return varCar32;
	}

	public void setVarCar32(final String varCar32) {
		this.varCar32 = varCar32;
	}

	public String getVarCar64() {
		return varCar64;
	}

	public void setVarCar64(final String varCar64) {
		this.varCar64 = varCar64;
	}

	public String getVarCar128() {
		return varCar128;
	}

	public void setVarCar128(final String varCar128) {
		this.varCar128 = varCar128;
	}

	public BigDecimal getVarBigDecimal1() {
		return varBigDecimal1;
	}

	public void setVarBigDecimal1(final BigDecimal varBigDecimal1) {
		this.varBigDecimal1 = varBigDecimal1;
	}

	public BigDecimal getVarBigDecimal2() {
		return varBigDecimal2;
	}

	public void setVarBigDecimal2(final BigDecimal varBigDecimal2) {
		this.varBigDecimal2 = varBigDecimal2;
	}

	public BigDecimal getVarBigDecimal3() {
		return varBigDecimal3;
	}

	public void setVarBigDecimal3(final BigDecimal varBigDecimal3) {
		this.varBigDecimal3 = varBigDecimal3;
	}

	public Boolean getVarBol1() {
		return varBol1;
	}

	public void setVarBol1(final Boolean varBol1) {
		this.varBol1 = varBol1;
	}

	public Boolean getVarBol2() {
		return varBol2;
	}

	public void setVarBol2(final Boolean varBol2) {
		this.varBol2 = varBol2;
	}

	public Boolean getVarBol3() {
		return varBol3;
	}

	public void setVarBol3(final Boolean varBol3) {
		this.varBol3 = varBol3;
	}

	public Set<Operation> getRelatedOperations() {
		return relatedOperations;
	}

	public void setRelatedOperations(
			final Set<Operation> relatedOperations) {
		this.relatedOperations = relatedOperations;
	}

	// A null argument is ignored. Otherwise both ends of the link are set, so the child's
	// parentOperation column is written when it is saved.
	public void addRelatedOperation(final Operation operation) {
		if (operation == null) {
			return;
		}
		getRelatedOperations().add(operation);
		operation.setParentOperation(this);
	}

	public OperationStatus getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(final OperationStatus invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	// Creates the embedded Audit on first use, because it stays null until something assigns it.
	public void setCreatedOn(final LocalDateTime createdOn) {
		if (audit == null) {
			this.audit = new Audit();
		}
		audit.setCreatedOn(createdOn);
	}

	// Accepts only the yyyy-MM-dd pattern and stores midnight of that day. Any other text makes
	// LocalDate.parse throw DateTimeParseException.
	public void setCreatedOn(final String createdOn) {
		if (audit == null) {
			this.audit = new Audit();
		}
		final DateTimeFormatter dateformatter = DateTimeFormatter
				.ofPattern("yyyy-MM-dd");
		final java.time.LocalDate ld = java.time.LocalDate.parse(createdOn,
				dateformatter);
		audit.setCreatedOn(ld.atStartOfDay());
	}

	// Fluent forms of the two setCreatedOn overloads, returning this for chaining.
	public Operation withCreatedOn(final LocalDateTime createdOn) {
		setCreatedOn(createdOn);
		return this;
	}

	public Operation withCreatedOn(final String createdOn) {
		setCreatedOn(createdOn);
		return this;
	}

	public String getVarCar256_1() {
		return varCar256_1;
	}

	public void setVarCar256_1(final String varCar256_1) {
		this.varCar256_1 = varCar256_1;
	}

	public String getVarCar256_2() {
		return varCar256_2;
	}

	public void setVarCar256_2(final String varCar256_2) {
		this.varCar256_2 = varCar256_2;
	}

	public String getVarCar256_3() {
		return varCar256_3;
	}

	public void setVarCar256_3(final String varCar256_3) {
		this.varCar256_3 = varCar256_3;
	}

	public Long getVarLong1() {
		return varLong1;
	}

	public void setVarLong1(final Long varLong1) {
		this.varLong1 = varLong1;
	}

	public Long getVarLong2() {
		return varLong2;
	}

	public void setVarLong2(final Long varLong2) {
		this.varLong2 = varLong2;
	}

	public Long getVarLong3() {
		return varLong3;
	}

	public void setVarLong3(final Long varLong3) {
		this.varLong3 = varLong3;
	}

	public LocalDateTime getVarDateTime1() {
		return varDateTime1;
	}

	public void setVarDateTime1(final LocalDateTime varDateTime1) {
		this.varDateTime1 = varDateTime1;
	}

	public LocalDateTime getVarDateTime2() {
		return varDateTime2;
	}

	public void setVarDateTime2(final LocalDateTime varDateTime2) {
		this.varDateTime2 = varDateTime2;
	}

	public LocalDateTime getVarDateTime3() {
		return varDateTime3;
	}

	public void setVarDateTime3(final LocalDateTime varDateTime3) {
		this.varDateTime3 = varDateTime3;
	}

	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(final LocalDateTime dueDate) {
		this.dueDate = dueDate;
	}

	public Place getAuxPlace() {
		return auxPlace;
	}

	public void setAuxPlace(final Place auxPlace) {
		this.auxPlace = auxPlace;
	}

	public Warehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(final Warehouse warehouse) {
		this.warehouse = warehouse;
	}

	public String getFiscalFolio() {
		return fiscalFolio;
	}

	public void setFiscalFolio(final String fiscalFolio) {
		this.fiscalFolio = fiscalFolio;
	}

	public String getBankReference() {
		return bankReference;
	}

	public void setBankReference(final String bankReference) {
		this.bankReference = bankReference;
	}

	public BuyType getBuyType() {
		return buyType;
	}

	public void setBuyType(final BuyType buyType) {
		this.buyType = buyType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getChargeType() {
		return chargeType;
	}

	public void setChargeType(final String chargeType) {
		this.chargeType = chargeType;
	}

	public Set<OperationReferences> getReferencesTo() {
		return referencesTo;
	}

	public void setReferencesTo(
			final Set<OperationReferences> referencesTo) {
		this.referencesTo = referencesTo;
	}

	public Set<OperationReferences> getReferencesFrom() {
		return referencesFrom;
	}

	public void setReferencesFrom(
			final Set<OperationReferences> referencesFrom) {
		this.referencesFrom = referencesFrom;
	}

	public TaxPayerCode getTaxPayerCode() {
		return taxPayerCode;
	}

	public void setTaxPayerCode(final TaxPayerCode taxPayerCode) {
		this.taxPayerCode = taxPayerCode;
	}

	public Enterprise getEnterpriseProvider() {
		return enterpriseProvider;
	}

	public void setEnterpriseProvider(final Enterprise enterpriseProvider) {
		this.enterpriseProvider = enterpriseProvider;
	}

	public String getCancelNotes() {
		return cancelNotes;
	}

	public void setCancelNotes(final String cancelNotes) {
		this.cancelNotes = cancelNotes;
	}

	public Set<OperationChangelog> getOperationChangelogs() {
		return operationChangelogs;
	}

	public void setOperationChangelogs(final Set<OperationChangelog> operationChangelogs) {
		this.operationChangelogs = operationChangelogs;
	}

	public void addLog(final OperationChangelog log) {
		log.setOperation(this);
		this.operationChangelogs.add(log);
	}

	public OriginOperation getOrigin() {
		return origin;
	}

	public void setOrigin(final OriginOperation origin) {
		this.origin = origin;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(final String contact) {
		this.contact = contact;
	}

	public Boolean getIsSymbolicPayment() {
		return isSymbolicPayment;
	}

	public void setIsSymbolicPayment(final Boolean isSymbolicPayment) {
		this.isSymbolicPayment = isSymbolicPayment;
	}

	public Boolean getIsPaid() {
		return isPaid;
	}

	public void setIsPaid(final Boolean isPaid) {
		this.isPaid = isPaid;
	}

	public LocalDateTime getDatePaid() {
		return datePaid;
	}

	public void setDatePaid(final LocalDateTime datePaid) {
		this.datePaid = datePaid;
	}

	public ReceptionPriceType getReceptionPriceType() {
		return receptionPriceType;
	}

	public void setReceptionPriceType(final ReceptionPriceType receptionPriceType) {
		this.receptionPriceType = receptionPriceType;
	}

	public Boolean getAdvancedPayment() {
		return advancedPayment;
	}

	public void setAdvancedPayment(final Boolean advancedPayment) {
		this.advancedPayment = advancedPayment;
	}

	public Warehouse getAuxWarehouse() {
		return auxWarehouse;
	}

	public void setAuxWarehouse(final Warehouse auxWarehouse) {
		this.auxWarehouse = auxWarehouse;
	}

	public Boolean getIsInternal() {
		return isInternal;
	}

	public void setIsInternal(final Boolean isInternal) {
		this.isInternal = isInternal;
	}

	public LocalDate getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(final LocalDate operationDate) {
		this.operationDate = operationDate;
	}

	/**
	 * @return the invoiceKind
	 */
	public InvoiceKind getInvoiceKind() {
		return invoiceKind;
	}

	/**
	 * @param invoiceKind the invoiceKind to set
	 */
	public void setInvoiceKind(final InvoiceKind invoiceKind) {
		this.invoiceKind = invoiceKind;
	}
	
	

	/**
	 * @return the isStamped
	 */
	public Boolean getIsStamped() {
		return isStamped;
	}

	/**
	 * @param isStamped the isStamped to set
	 */
	public void setIsStamped(Boolean isStamped) {
		this.isStamped = isStamped;
	}

	// Goes through obtainCurrentItems, so an operation whose lines were all returned down to a net
	// zero counts as having no items. Each call copies every line.
	public boolean hasItems() {
		return !obtainCurrentItems().isEmpty();
	}

	// Hashes only uuid, matching equals. All instances with a null uuid share one hash and compare
	// equal to each other.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// instanceof accepts subclasses, so two operations of different subtypes with the same
		// uuid are equal.
		if (!(obj instanceof Operation)) {
			return false;
		}
		final Operation other = (Operation) obj;
		if (uuid == null) {
			if (other.uuid != null) {
				return false;
			}
		} else if (!uuid.equals(other.uuid)) {
			return false;
		}
		return true;
	}
	
	// Sorts the live items list in place and returns that same list, not a copy.
	@JsonIgnore
	public List<OperationItem> getItemsSortBySequence() {
		Collections.sort(getItems(), new SortOperationItem());
		return getItems();
	}

	public boolean containItem(final OperationItem saleItem) {
		return getItems().contains(saleItem);
	}

	// Merges a quantity change into the matching line, leaving the stored quantity as current plus
	// incoming. For example, existing 3 plus incoming -1 gives realQuantity 3 and quantity 2, and
	// the line is returned. Incoming -3 sums to 0, so the line is removed and null is returned. A
	// line that is not found also returns null and is not added.
	public OperationItem getItem(final OperationItem saleItem) {
		saleItem.setOperation(this);
		if (this.items.contains(saleItem)) {
			final OperationItem currentSaleItem = this.items.get(this.items.indexOf(saleItem));
			// Any sum at or below zero removes the line instead of keeping a zero or negative
			// quantity.
			if (currentSaleItem.getQuantity().add(saleItem.getQuantity()).compareTo(BigDecimal.ZERO) <= 0) {
				this.items.remove(currentSaleItem); 
				return null;
			}
			currentSaleItem.setRealQuantity(currentSaleItem.getQuantity());
			currentSaleItem.setQuantity(currentSaleItem.getQuantity().add(saleItem.getQuantity()));
			return currentSaleItem;
		}
		return null;
	}
	/**
	 * 
	 * @param incomingItem tiene la nueva cantidad que se desea colocar 
	 */
	public void adJustItemQuantity(final OperationItem incomingItem) {
		incomingItem.setOperation(this);
		if (this.items.contains(incomingItem)) {
			final OperationItem currentSaleItem = this.items.get(this.items.indexOf(incomingItem));
			if (currentSaleItem.getQuantity().add(incomingItem.getQuantity()).compareTo(BigDecimal.ZERO) <= 0) {
				this.items.remove(currentSaleItem); 
			}else {
				
				currentSaleItem.setQuantity(currentSaleItem.getQuantity().add(incomingItem.getQuantity()));
			}
		}
	}
	

	// Replaces a matching line's quantity, taxes and prices with the incoming ones and recomputes
	// its amount. A line with no match is appended as given.
	public void setItem(final OperationItem saleItem) {
		saleItem.setOperation(this);
		if (this.items.contains(saleItem)) {
			final OperationItem currentSaleItem = this.items.get(this.items.indexOf(saleItem));
			currentSaleItem.setQuantity(saleItem.getQuantity());
			currentSaleItem.setIvaGenerated(saleItem.getIvaGenerated());
			currentSaleItem.setIepsGenerated(saleItem.getIepsGenerated());
			currentSaleItem.setPriceBase(saleItem.getPriceBase());
			currentSaleItem.setUnitPrice(saleItem.getUnitPrice());
			currentSaleItem.setItemPrice(saleItem.getItemPrice());
			currentSaleItem.setAmount(currentSaleItem.calculateTotal());
			currentSaleItem.setDiscount(saleItem.getDiscount());
		} else {
			this.items.add(saleItem);
		}
	}

	// Appends without checking for an existing equal line, so duplicates can appear.
	public void simpleAddItem(final OperationItem saleItem) {
		saleItem.setOperation(this);
		this.items.add(saleItem);
	}

	// Returns the instance that was in the list, not the argument, so callers get the stored state
	// of the removed line.
	public OperationItem removeItem(OperationItem saleItem) {
		saleItem.setOperation(this);
		if (this.items.contains(saleItem)) {
			final Integer index = this.items.indexOf(saleItem);
			saleItem = this.getItems().get(index);
			this.items.remove(saleItem);
			return saleItem;
		}
		return null;
	}

	public void addPaymentMethodsDescription(
			final PaymentMethodsDescription paymentMethodsDescription) {
		paymentMethodsDescription.setOperation(this);
		paymentMethodsDescriptions.add(paymentMethodsDescription);
	}

	// Sorts the items in place with SortOperationItem and returns the sequence of whichever line
	// ends up last. An empty list returns 0.
	@JsonIgnore
	public Integer getLastSequence() {
		Collections.sort(this.items, new SortOperationItem());
		return getItems().isEmpty() ? 0 : getItems().get(getItems().size() - 1).getSequence();
	}

	// Renumbers lines in list order, starting one above the given value, and returns the last
	// number used. For example, a start of 4 with three lines gives 5, 6, 7 and returns 7. An
	// empty list returns 4 unchanged.
	public Integer adjustSequence(int sequence) {
		for (final OperationItem operationItem : items) {
			operationItem.setSequence(++sequence);
		}
		return sequence;
	}

	// Gives the first line with the same uuid a fresh random one and copies it onto the argument
	// too, so both keep matching. With no match, neither changes.
	public void changeOperationItemUUID(final OperationItem item) {
		final UUID newUUID = UUID.randomUUID();
		for (final OperationItem operationItem : items) {
			if (operationItem.getUuid().equals(item.getUuid())) {
				operationItem.setUuid(newUUID);
				item.setUuid(newUUID);
				break;
			}
		}
	}

	// After the first matching line gets a new uuid, the second pass repoints children whose
	// parentAccountItem had the old uuid. The old value is kept in lastUUID because the match
	// itself has already been renamed. With no match, nothing changes.
	public void changeOperationItemAndParentUUID(final UUID item) {
		final UUID lastUUID = item;
		final UUID newUUID = UUID.randomUUID();
		OperationItem itemAffected = null;
		for (final OperationItem operationItem : items) {
			if (operationItem.getUuid().equals(item)) {
				operationItem.setUuid(newUUID);
				itemAffected = operationItem;
				break;
			}
		}
		if (itemAffected == null) {
			return;
		}
		for (final OperationItem operationItem : items) {
			if (operationItem.getParentAccountItem() != null
					&& operationItem.getParentAccountItem().getUuid().equals(lastUUID)) {
				operationItem.setParentAccountItem(itemAffected);
			}
		}
	}

	// Keeps lines that are not marked as deleted products and whose waySale is UNIT.
	public List<OperationItem> obtainValidProductItems() {
		return getItems().stream().filter(e -> !e.isDeletedProduct() && e.getWaySale().equals(WaySaleItem.UNIT))
				.collect(Collectors.toList());
	}

	// Works on copies of each line. Only original lines (those with no relatedProducItem) are
	// kept. Reflected lines pointing at an original add their quantities to it.
	public List<OperationItem> obtainExistingProductItems() {
		final List<OperationItem> items = new ArrayList<>();
		for (final OperationItem operationItem : getItems()) {
			final OperationItem accountItem = new OperationItem();
			try {
				BeanUtils.copyProperties(accountItem, operationItem);
			} catch (IllegalAccessException | InvocationTargetException e1) {
				e1.printStackTrace();
			}
			if (operationItem.getRelatedProducItem() == null) {
				// Reflections are found by comparing the original's uuid string with
				// relatedProducItem, so a line with no reflections nets to its own quantity.
				final List<OperationItem> negatedChilds = getItems().stream()
						.filter(op -> accountItem.getUuid().toString()
								.equals(op.getRelatedProducItem()))
						.collect(Collectors.toList());
				BigDecimal fromDifferentFIFO = BigDecimal.ZERO;
				for (final OperationItem operationItem2 : negatedChilds) {
					// The running sum is rounded to 2 decimals at each step. For example, an
					// original of 5 with reflections of -2 and -1 nets to 2 and is kept, while -5
					// would net to 0 and be dropped.
					fromDifferentFIFO = fromDifferentFIFO.add(operationItem2.getQuantity())
							.setScale(2, RoundingMode.HALF_EVEN);
				}
				accountItem.setQuantity(accountItem.getQuantity().add(fromDifferentFIFO));
				// Priced, non-promoted lines get taxes and amount recomputed for the net quantity.
				// Unpriced ones are kept as they are. Promoted lines never appear in this result.
				if (accountItem.getQuantity().compareTo(BigDecimal.ZERO) > 0 && accountItem.getPrice()
						&& !accountItem.getPromotionated()) {
					accountItem.calculateTaxes();
					accountItem.setAmount(accountItem.calculateTotal());
					items.add(accountItem);
				} else if (accountItem.getQuantity().compareTo(BigDecimal.ZERO) > 0 && !accountItem.getPrice()
						&& !accountItem.getPromotionated()) {
					items.add(accountItem);
				}

			}
		}
		return items;
	}

	/**
	 * Obtenemos los items actuales, quiere decir los items con sus cantidades del
	 * fifo en cero no se agregan.
	 * 
	 * @return
	 */
	public List<OperationItem> obtainCurrentItems() {
		final List<OperationItem> currentItems = new ArrayList<>();
		Integer index = 1;
		for (final OperationItem operationItem : getItems()) {
			final OperationItem accountItem = new OperationItem();
			try {
				// If copying fails, the stack trace is printed and the partly filled copy is still
				// processed.
				BeanUtils.copyProperties(accountItem, operationItem);
			} catch (IllegalAccessException | InvocationTargetException e1) {
				e1.printStackTrace();
			}
			if (accountItem.getSequence() == null) {
				accountItem.setSequence(index);
				index++;
			} else {
				index = accountItem.getSequence() + 1;
			}
			// Sequences are assigned before this filter, so reflected lines still advance the
			// numbering even though they are never returned.
			if (operationItem.getRelatedProducItem() == null) {
				final List<OperationItem> negatedChilds = getItems().stream()
						.filter(op -> accountItem.getUuid().toString()
								.equals(op.getRelatedProducItem()))
						.collect(Collectors.toList());
				BigDecimal fromDifferentFIFO = BigDecimal.ZERO;
				for (final OperationItem operationItem2 : negatedChilds) {
					fromDifferentFIFO = fromDifferentFIFO.add(operationItem2.getQuantity())
							.setScale(2, RoundingMode.HALF_EVEN);
				}
				accountItem.setQuantity(accountItem.getQuantity().add(fromDifferentFIFO));

				if (accountItem.getQuantity().compareTo(BigDecimal.ZERO) > 0
						&& !accountItem.getPromotionated() && accountItem.getPrice()) {
					accountItem.calculateTaxes();
					accountItem.setAmount(accountItem.calculateTotal());
					currentItems.add(accountItem);
				} else if (accountItem.getQuantity().compareTo(BigDecimal.ZERO) > 0
						&& (accountItem.getPromotionated() || !accountItem.getPrice())) {
					currentItems.add(accountItem);
				}

			}
		}
		Collections.sort(currentItems, new SortOperationItem());
		return currentItems;
	}

	// Compares uuid strings, so the argument must use UUID.toString's lowercase hyphenated form.
	// Returns null when nothing matches.
	public OperationItem obteinItemByUUID(final String uuid) {
		return this.items.stream().filter(i -> i.getUuid().toString().equals(uuid)).findFirst().orElse(null);
	}

	// referencesFrom is set first so the link belongs to this operation before the contains check.
	// An existing link whose target uuid matches only has isValid updated; otherwise the link is
	// added.
	public void addReferencesTo(OperationReferences operationTo) {

		operationTo.setReferencesFrom(this);
		if (this.referencesTo.contains(operationTo)) {
			Optional<OperationReferences> currentOperationTo = this.referencesTo.stream().filter(
					operationReferences1 -> operationReferences1.getReferencesTo().getUuid().equals(operationTo.getReferencesTo().getUuid()))
					.findAny();
			if (currentOperationTo.isPresent()) {
				OperationReferences operationReferences= currentOperationTo.get();
				operationReferences.setIsValid(operationTo.getIsValid());
			}
		} else {
			referencesTo.add(operationTo);
		}
	}

	// Sums the amount of every payment method description. An empty set yields zero.
	@JsonProperty(value = "payedAmount")
	public BigDecimal getPayedAmount() {
		BigDecimal payedAmount = BigDecimal.ZERO;
		for (PaymentMethodsDescription pmd : getPaymentMethodsDescriptions()) {
			payedAmount = payedAmount.add(pmd.getAmount());
		}
		return payedAmount;
	}

	// Adds the payments of direct children only. Their own children are not included.
	@JsonProperty(value = "totalPaymentsIncludingRelatedOperations")
	public BigDecimal getTotalPaymentsIncludingRelatedOperations() {
		BigDecimal totalPayments = getPayedAmount();
		for (Operation op : getRelatedOperations()) {
			totalPayments = totalPayments.add(op.getPayedAmount());
		}
		return totalPayments;
	}

	// Adds the payments of every operation this one links to through referencesTo, one level deep.
	@JsonProperty(value = "totalPaymentsIncludingRelated")
	public BigDecimal getTotalPaymentsIncludingRelated() {
		BigDecimal totalPayments = getPayedAmount();
		for (OperationReferences op : getReferencesTo()) {
			totalPayments = totalPayments.add(op.getReferencesTo().getPayedAmount());
		}
		return totalPayments;
	}

	// Only lines with price set count toward the totals. subTotal is total minus IVA minus IEPS.
	// For example, one priced line with amount 116, IVA 16 and IEPS 0 gives subTotal 100.
	// Discounts are summed on their own.
	public void calculateTotales() {

		final int scale = 6;

		BigDecimal ivaTotal = BigDecimal.ZERO;
		BigDecimal iepsTotal = BigDecimal.ZERO;
		BigDecimal totalOperation = BigDecimal.ZERO;
		BigDecimal subTotalOperation = BigDecimal.ZERO;
		BigDecimal discounts = BigDecimal.ZERO;

		for (final OperationItem operationItem : this.items) {
			if (operationItem.getPrice()) {
				totalOperation = totalOperation.add(operationItem.getAmount());
				ivaTotal = ivaTotal.add(operationItem.getIvaGenerated());
				iepsTotal = iepsTotal.add(operationItem.getIepsGenerated());
				if (operationItem.getDiscount() != null) {
					discounts = discounts.add(operationItem.getDiscount());
				}
			}
		}

		subTotalOperation = totalOperation.subtract(ivaTotal).subtract(iepsTotal);

		this.setTotalIva(ivaTotal.setScale(scale, RoundingMode.HALF_EVEN));
		this.setTotalIeps(iepsTotal.setScale(scale, RoundingMode.HALF_EVEN));
		this.setTotal(totalOperation.setScale(scale, RoundingMode.HALF_EVEN));
		this.setSubTotal(subTotalOperation.setScale(scale, RoundingMode.HALF_EVEN));
		this.setDiscount(discounts.setScale(scale, RoundingMode.HALF_EVEN));
	}
	
	// Sums the amount of every line that has one, whether priced or not. IVA, IEPS and discount
	// are stored as zero, so subTotal equals total.
	public void calculateTotalesIntern() {

		final int scale = 6;

		BigDecimal ivaTotal = BigDecimal.ZERO;
		BigDecimal iepsTotal = BigDecimal.ZERO;
		BigDecimal totalOperation = BigDecimal.ZERO;
		BigDecimal subTotalOperation = BigDecimal.ZERO;
		BigDecimal discounts = BigDecimal.ZERO;

		for (final OperationItem operationItem : this.items) {
			if (Objects.nonNull(operationItem.getAmount())) {
				totalOperation = totalOperation.add(operationItem.getAmount());
			}
		}

		subTotalOperation = totalOperation.subtract(ivaTotal).subtract(iepsTotal);

		this.setTotalIva(BigDecimal.ZERO);
		this.setTotalIeps(BigDecimal.ZERO);
		this.setTotal(totalOperation.setScale(scale, RoundingMode.HALF_EVEN));
		this.setSubTotal(subTotalOperation.setScale(scale, RoundingMode.HALF_EVEN));
		this.setDiscount(discounts.setScale(scale, RoundingMode.HALF_EVEN));
	}

	

	// First clamps null or negative quantities and item prices to zero, recomputes each line's
	// taxes from its item price with the given tax-included flag, and marks every line as priced.
	public void calculateTotalesOverItemPrice(final Boolean taxIncluded) {
		final int scale = 6;
		for (final OperationItem operationItem : this.items) {
			if (operationItem.getQuantity() == null || operationItem.getQuantity().compareTo(BigDecimal.ZERO) < 0) {
				operationItem.setQuantity(BigDecimal.ZERO);
			}
			if (operationItem.getItemPrice() == null || operationItem.getItemPrice().compareTo(BigDecimal.ZERO) < 0) {
				operationItem.setItemPrice(BigDecimal.ZERO);
			}
			operationItem.calculateTaxesOverOperationItemBuy(taxIncluded);
			operationItem.setPrice(true);
		}

		BigDecimal ivaTotal = BigDecimal.ZERO;
		BigDecimal iepsTotal = BigDecimal.ZERO;
		BigDecimal totalOperation = BigDecimal.ZERO;
		BigDecimal subTotalOperation = BigDecimal.ZERO;
		BigDecimal discounts = BigDecimal.ZERO;

		for (final OperationItem operationItem : this.items) {
			// KIT lines still had their taxes computed above but are left out of the sums. Since
			// every line was just marked as priced, the getPrice test skips nothing at this point.
			if ((operationItem.getWaySale() != null && operationItem.getWaySale().equals(WaySaleItem.KIT))
					|| !operationItem.getPrice()) {
				continue;
			}
			totalOperation = totalOperation.add(operationItem.getAmount());
			ivaTotal = ivaTotal.add(operationItem.getIvaGenerated());
			iepsTotal = iepsTotal.add(operationItem.getIepsGenerated());
			if (operationItem.getDiscount() != null) {
				discounts = discounts.add(operationItem.getDiscount());
			}
		}

		subTotalOperation = totalOperation.subtract(ivaTotal).subtract(iepsTotal);

		this.setTotalIva(ivaTotal.setScale(scale, RoundingMode.HALF_EVEN));
		this.setTotalIeps(iepsTotal.setScale(scale, RoundingMode.HALF_EVEN));
		this.setTotal(totalOperation.setScale(scale, RoundingMode.HALF_EVEN));
		this.setSubTotal(subTotalOperation.setScale(scale, RoundingMode.HALF_EVEN));
		this.setDiscount(discounts.setScale(scale, RoundingMode.HALF_EVEN));
	}

	/**
	 * Metodo para reflejar un producto devuelto
	 * 
	 * @param returnDTO tiene la informacion de operation item
	 * @param quantity  cantidad que no quita
	 * @param sequence  el indice anterior
	 */
	public void reflectSimple(final OperationItem returnDTO
			, final BigDecimal quantity
			, final int sequence) {
		OperationItem operationItem = null;
		for (final OperationItem oldItem : getItems()) {
			if (returnDTO.getUuid().equals(oldItem.getUuid())) {
				operationItem = new OperationItem();
				org.springframework.beans.BeanUtils.copyProperties(returnDTO, operationItem);
				operationItem.setUnitPrice(returnDTO.getUnitPrice());
				operationItem.setQuantity(quantity);
				operationItem.setRequestedTime(LocalDateTime.now());
				operationItem.setRelatedProducItem(returnDTO.getUuid().toString());
				// Taxes and amount are recomputed only for priced lines. Unpriced ones keep the
				// copied figures.
				if (operationItem.getPrice()) {
					operationItem.calculateTaxes();
					operationItem.setAmount(operationItem.calculateTotal());
				}
				operationItem.setUuid(UUID.randomUUID());
				operationItem.setOperation(this);
				operationItem.setPromotionated(false);
				operationItem.setIgnorable(true);
				operationItem.setDiscount(BigDecimal.ZERO);
				operationItem.setSequence(sequence);
			}
		}
		if (operationItem != null) {
			this.items.add(operationItem);
		}
	}

	/**
	 * Sirve mientras se genera una devolucion con esto se refleja y se queda en
	 * ceros el item anterior
	 * 
	 * @param toReflect
	 * @param quantity
	 * @param sequence
	 * @param reflectNote
	 */
	public void reflectSimpleItem(final OperationItem toReflect, final BigDecimal quantity, final int sequence, String reflectNote) {
		OperationItem operationItem = createReflectOperationItem(toReflect, quantity, sequence);
		if (operationItem != null) {
			operationItem.setNotes(reflectNote);
			operationItem.setRelatedDiscountItems(null);
			operationItem.setDiscount(BigDecimal.ZERO);
			operationItem.setPromotionated(false);
			this.items.add(operationItem);
		}
	}

	/**
	 * Sirve cuando una devolucion tiene mas cambios o varias devoluciones.
	 * 
	 * @param toReflect
	 * @param quantity
	 * @param sequence
	 */
	public void reflectItem(final OperationItem toReflect, final BigDecimal quantity, final int sequence) {
		OperationItem operationItem = createReflectOperationItem(toReflect, quantity, sequence);
		if (operationItem != null) {
			this.items.add(operationItem);
			calculateTotales();
		}
	}

	// Marks the stored line as ignorable and copies it with a new uuid, a link to the original,
	// the given sequence, and amount, prices, taxes and discount negated. For example, an amount
	// of 50 becomes -50. The quantity is stored exactly as passed, so the caller decides its sign.
	// The negated fields must be non-null.
	private OperationItem createReflectOperationItem(final OperationItem toReflect, final BigDecimal quantity, final int sequence) {
		OperationItem operationItem = null;
		for (final OperationItem oldItem : getItems()) {
			if (toReflect.getUuid().equals(oldItem.getUuid())) {
				oldItem.setIgnorable(true);
				operationItem = new OperationItem();
				org.springframework.beans.BeanUtils.copyProperties(oldItem, operationItem);
				operationItem.setQuantity(quantity);
				operationItem.setRequestedTime(LocalDateTime.now());
				operationItem.setRelatedProducItem(toReflect.getUuid().toString());
				operationItem.setUuid(UUID.randomUUID());
				operationItem.setOperation(this);
				operationItem.setIgnorable(true);
				operationItem.setSequence(sequence);
				operationItem.setAmount(operationItem.getAmount().negate());
				operationItem.setPriceBase(operationItem.getPriceBase().negate());
				operationItem.setUnitPrice(operationItem.getUnitPrice().negate());
				operationItem.setIepsGenerated(operationItem.getIepsGenerated().negate());
				operationItem.setIvaGenerated(operationItem.getIvaGenerated().negate());
				operationItem.setDiscount(operationItem.getDiscount().negate());
				break;
			}
		}
		return operationItem;
	}

	// An empty set returns null. Otherwise it builds an open CreditSalePayment that copies
	// enterprise, parties, place and register from this operation. Nothing in it points back here,
	// so the caller must link and save it.
	public Operation newPayment(Set<PaymentMethodsDescription> paymentDescriptions) {
		CreditSalePayment payment = null;
		if (paymentDescriptions.size() > 0) {
			payment = new CreditSalePayment();
			payment.setUuid(UUID.randomUUID());
			payment.setPaymentMethodsDescriptions(paymentDescriptions);
			payment.setStatus(OperationStatus.OPEN);
			payment.setEnterprise(getEnterprise());
			payment.setIssuer(getIssuer());
			payment.setReceiver(getReceiver());
			payment.setPlace(getPlace());
			payment.setRegister(getRegister());
		}
		return payment;
	}
	// Closes every child that is not cancelled, then this operation itself, regardless of its
	// current status.
	public void close() {
		for (Operation operation : relatedOperations) {
			if (!operation.status.equals(OperationStatus.CANCEL)) {
				operation.setStatus(OperationStatus.CLOSE);
			}
		}
		setStatus(OperationStatus.CLOSE);
	}

	// Finds the line whose uuid equals the DTO's operationItem string and lowers its quantity by
	// the DTO amount. It recomputes the line's taxes and amount and refreshes the operation
	// totals. Returns null when no line matches. A malformed uuid string makes UUID.fromString
	// throw.
	public OperationItem decrement(ReturnDTO returnDTO) {
		for (OperationItem operationItem : this.items) {
			if (UUID.fromString(returnDTO.getOperationItem()).equals(operationItem.getUuid())) {
				BigDecimal _quantity = operationItem.getQuantity().subtract(returnDTO.getAmount());
				operationItem.setQuantity(_quantity);
				operationItem.calculateTaxes();
				operationItem.setAmount(operationItem.calculateTotal());
				// The line is already in the list, so setItem copies its own values back onto
				// itself and recomputes its amount.
				setItem(operationItem);
				calculateTotales();
				return operationItem;
			}
		}
		return null;
	}
	
	// Always a one-element list holding this operation's place, even when that place is null.
	@Override
	public List<Place> goingTo() {
		return Arrays.asList(getPlace());
	}

}
