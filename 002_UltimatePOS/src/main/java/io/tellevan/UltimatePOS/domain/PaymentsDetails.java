/*
 * JPA entity for the details_payments_balance table, each row one income and outcome movement
 * linked to a Payment, a CreditSalePayment and a ClientPaymentBalance, with its creation time and
 * creating User. All four relations are lazy and excluded from JSON, so a serialized row shows
 * only the uuid, creation time, amounts and canceled flag. It registers no audit listener and
 * keeps its creation data in its own columns.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "details_payments_balance")
public class PaymentsDetails implements Serializable, SerializedEntity {

    /**
     * No generator annotation, so the uuid must be assigned before the entity is persisted.
     */
    @Id
    @Column(name = "details_payments_balance_uuid_uuid")
    private UUID uuid;

    @Column(name = "details_payments_balance_timestamp_created_on")
    private Date created_on;

    /**
     * Loaded only when accessed and never written to JSON.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "details_payments_balance_created_by")
    @JsonIgnore
    private User created_by;

    @Column(name = "details_payments_balance_numeric_income")
    private BigDecimal income;

    @Column(name = "details_payments_balance_numeric_outcome")
    private BigDecimal outcome;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "payment_uuid_payment_uuid")
    @JsonIgnore
    private Payment payment;

    /**
     * Optional link to the credit sale payment this movement belongs to; lazy and JSON-ignored
     * like the other relations.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pos_operation_uuid_credit_sale_payment_uuid")
    @JsonIgnore
    private CreditSalePayment creditPayment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_payments_balance_uuid_balance_uuid")
    @JsonIgnore
    private ClientPaymentBalance balance;


    /**
     * Boxed Boolean, so null is a third state distinct from false; check for null before unboxing.
     * The getter name getIsFromCanceled makes bean tools see the property as isFromCanceled.
     */
    @Column(name = "details_payments_balance_boolean_isfromcanceled")
    private Boolean isFromCanceled;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Date getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Date created_on) {
        this.created_on = created_on;
    }

    public User getCreated_by() {
        return created_by;
    }

    public void setCreated_by(User created_by) {
        this.created_by = created_by;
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

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public CreditSalePayment getCreditPayment() {
        return creditPayment;
    }

    public void setCreditPayment(CreditSalePayment creditPayment) {
        this.creditPayment = creditPayment;
    }

    public ClientPaymentBalance getBalance() {
        return balance;
    }

    public void setBalance(ClientPaymentBalance balance) {
        this.balance = balance;
    }

    public Boolean getIsFromCanceled() {
        return isFromCanceled;
    }

    public void setIsFromCanceled(Boolean isFromCanceled) {
        this.isFromCanceled = isFromCanceled;
    }
}
