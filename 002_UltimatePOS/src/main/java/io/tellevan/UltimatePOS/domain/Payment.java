/*
 * JPA entity mapped to tbl_payment that records a client payment: total, income and outcome
 * amounts, status, folio and reference, plus links to the client, a tax payer code and the
 * CreditSalePayment rows that point back to it. AuditableListener is registered on it, and it
 * exposes its embedded Audit through the Auditable getAudit/setAudit pair. Jackson annotations
 * drop back-references such as owner and audit from the serialized client, tax code and payments,
 * and hide the account id. The account, payment method and enterprise are held as bare UUID
 * columns rather than relations, so no join is loaded for them.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.OrderBy;

@Entity
@Table(name = "tbl_payment")
@EntityListeners({AuditableListener.class})
public class Payment implements Auditable, Serializable, SerializedEntity {

    // Primary key with no generator annotation, so the uuid must be assigned before the entity is
    // persisted.
    @Id
    @Column(name = "payment_uuid_uuid")
    private UUID uuid;

    @Column(name = "payment_numeric_total")
    private BigDecimal total;

    @Column(name = "payment_timestamp_operation_date")
    private LocalDateTime operationDate;

    @Column(name = "payment_numeric_income")
    private BigDecimal income;

    @Column(name = "payment_numeric_outcome")
    private BigDecimal outcome;

    // Stored as the constant name (OPEN, CLOSE or CANCELED), so renaming a PaymentStatus constant
    // stops existing rows from being read back.
    @Column(name = "payment_varchar_status")
    @Enumerated(EnumType.STRING)
    private PaymentStatus status;

    // Fetched eagerly, so loading a payment also loads its client. The listed properties are left
    // out when the payment is written as JSON, but allowSetters still lets them be read in.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "pos_third_partie_uuid_client")
    @JsonIgnoreProperties(value = {"owner", "enterprise", "directions", "audit", "contacts", "taxPayerCode"}, allowSetters = true)
    private ThirdPartie client;

    // Lazy, so the tax payer code is loaded only when it is first accessed.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tbl_tax_payer_code_uuid_uuid")
    @JsonIgnoreProperties(value = {"clients", "owner", "audit"}, allowSetters = true)
    private TaxPayerCode taxPayerCode;

    // Plain UUID column rather than a relation, and never written to JSON.
    @Column(name = "credit_account_uuid_account_uuid")
    @JsonIgnore
    private UUID account;


    // Inverse side: CreditSalePayment.payment owns the foreign key, so adding to or removing from
    // this list changes nothing in the database by itself. With orphanRemoval off, dropped items
    // are not deleted. The Hibernate clause sorts by the partiality column, highest first, when
    // the collection loads.
    @OneToMany(mappedBy = "payment", fetch = FetchType.LAZY, orphanRemoval = false)
    @OrderBy(clause = "partiality DESC")
    @JsonIgnoreProperties(value = {"operationChangelogs", "taxPayerCode"}, allowSetters = true)
    private List<CreditSalePayment> payments;

    @Column(name = "payment_varchar_reference")
    private String reference;

    // Holds only the payment method's id, not a PaymentMethod entity.
    @Column(name = "payment_method_uuid_uuid")
    private UUID paymentMethod;

    // Audit columns are embedded in this table; mapRepresentation is hidden from JSON output.
    @Embedded
    @JsonIgnoreProperties(value = "mapRepresentation", allowSetters = true)
    private Audit audit;

    // The column definition limits the folio to 40 characters.
    @Column(name = "payment_str_folio", length = 40)
    private String folio;

    @Column(name = "enterprise_uuid_id")
    private UUID enterprise;

    public UUID getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(UUID paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    // Null on an instance built with new until setPayments is called, since the field has no
    // initial value.
    public List<CreditSalePayment> getPayments() {
        return payments;
    }

    public void setPayments(List<CreditSalePayment> payments) {
        this.payments = payments;
    }

    public ThirdPartie getClient() {
        return client;
    }

    public void setClient(ThirdPartie client) {
        this.client = client;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public LocalDateTime getOperationDate() {
        return operationDate;
    }

    public void setOperationDate(LocalDateTime operationDate) {
        this.operationDate = operationDate;
    }

    public BigDecimal getIncome() {
        return income;
    }

    public void setIncome(BigDecimal income) {
        this.income = income;
    }

    public BigDecimal getOutcome() {
        return outcome;
    }

    public void setOutcome(BigDecimal outcome) {
        this.outcome = outcome;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public void setStatus(PaymentStatus status) {
        this.status = status;
    }

    public UUID getAccount() {
        return account;
    }

    public void setAccount(UUID account) {
        this.account = account;
    }

    // Implements Auditable, so code working against that interface can read and replace the audit
    // data.
    @Override
    public Audit getAudit() {
        return audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;
    }

    public TaxPayerCode getTaxPayerCode() {
        return taxPayerCode;
    }

    public void setTaxPayerCode(TaxPayerCode taxPayerCode) {
        this.taxPayerCode = taxPayerCode;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public UUID getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(UUID enterprise) {
        this.enterprise = enterprise;
    }
}
