/*
 * JPA entity recording how much of an operation was paid with one payment method, with an optional
 * reference, tip and related method id. The subTotal and change fields are transient, so they
 * exist only in memory. The table is indexed on the operation and payment method columns. equals
 * compares reference, method name, amount and sometimes uuid, while hashCode uses only the method
 * object and reference. merge folds another description into this one by summing its numeric
 * fields and overwriting reference and related method.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "pos_payment_methods_description", indexes = {
        @Index(columnList = "operation_uuid"),
        @Index(columnList = "payment_method_uuid")
})
@EntityListeners(AuditableListener.class)
public class PaymentMethodsDescription implements Serializable, Auditable {

    // No generator annotation, so callers assign the uuid. The three-argument constructor leaves
    // it null.
    @Id
    private UUID uuid;

    @ManyToOne
    @JsonIgnoreProperties(value = "owner", allowSetters = true)
    private PaymentMethod paymentMethod;

    private BigDecimal amount;

    @ManyToOne
    @JsonIgnoreProperties(value = "items", allowSetters = true)
    private Operation operation;

    private String reference;

    // Transient, so subTotal and change are not persisted and come back null after the entity is
    // reloaded. They carry only in-memory values, such as the sums merge builds.
    @Transient
    private BigDecimal subTotal;

    @Transient
    private BigDecimal change;

    // Persisted, unlike subTotal and change.
    @Column
    private BigDecimal tip;

    // A UUID, not a relation. merge overwrites it with the other description's value, even when
    // that value is null.
    @Column
    private UUID relatedPaymentMethod;

    @Embedded
    @JsonIgnoreProperties(value = "mapRepresentation", allowSetters = true)
    private Audit audit;

    public PaymentMethodsDescription() {
    }

    public PaymentMethodsDescription(UUID uuid) {
        this.uuid = uuid;
    }

    // Sets only the method, the amount and the owning operation; uuid, reference and tip stay
    // null.
    public PaymentMethodsDescription(PaymentMethod paymentMethod, BigDecimal amount, Operation receipt) {
        this.paymentMethod = paymentMethod;
        this.amount = amount;
        this.operation = receipt;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }


    // Hash built from the payment method object and the reference. Amount and uuid are left out,
    // so descriptions that differ only in those fields hash alike.
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 73 * hash + Objects.hashCode(this.paymentMethod);
        hash = 73 * hash + Objects.hashCode(this.reference);
        return hash;
    }


    // Two descriptions match when their references are equal (two nulls count as equal), their
    // methods are both null or share a name, and their amounts pass BigDecimal.equals. That check
    // also compares scale, so an amount of 10.0 does not match 10.00.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PaymentMethodsDescription other = (PaymentMethodsDescription) obj;
        if (!Objects.equals(this.reference, other.reference)) {
            return false;
        }
        // Both methods null passes, exactly one null fails, and otherwise the method names are
        // compared rather than the method objects.
        if (this.paymentMethod == null ? other.paymentMethod != null
                : other.paymentMethod == null || !Objects.equals(this.paymentMethod.getName(), other.paymentMethod.getName())) {
            return false;
        }
        if (!Objects.equals(this.amount, other.getAmount())) {
            return false;
        }


        // uuids are only compared when this instance already has one
        if (this.getUuid() != null) {
            if (other.getUuid() == null) {
                return false;
            }
            if (!this.getUuid().equals(other.getUuid())) {
                return false;
            }

        }
        return true;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public BigDecimal getChange() {
        return change;
    }

    public void setChange(BigDecimal change) {
        this.change = change;
    }

    public UUID getRelatedPaymentMethod() {
        return relatedPaymentMethod;
    }

    public void setRelatedPaymentMethod(UUID relatedPaymentMethod) {
        this.relatedPaymentMethod = relatedPaymentMethod;
    }

    @Override
    public Audit getAudit() {
        return this.audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;
    }


    // Adds desc's amount, change, tip and subtotal into this instance, skipping any that are null
    // and starting from zero where this side is null. For example, 50 merged with 20 gives 70,
    // null merged with 20 gives 20, and 50 merged with null stays 50. Reference and related method
    // are replaced unconditionally, so a null in desc clears this side's value. A null desc throws
    // NullPointerException.
    public void merge(PaymentMethodsDescription desc) {
        sumAmount(desc.getAmount());
        sumChange(desc.getChange());
        sumTip(desc.getTip());
        sumSubtotal(desc.getSubTotal());
        setReference(desc.getReference());
        setRelatedPaymentMethod(desc.getRelatedPaymentMethod());
    }

    // Same pattern in all four sum helpers: ignore null input, seed a null total with ZERO, then
    // add.
    private void sumAmount(BigDecimal amount) {
        if (amount == null) {
            return;
        }
        if (getAmount() == null) {
            setAmount(BigDecimal.ZERO);
        }
        setAmount(getAmount().add(amount));
    }

    private void sumChange(BigDecimal change) {
        if (change == null) {
            return;
        }
        if (getChange() == null) {
            setChange(BigDecimal.ZERO);
        }
        setChange(getChange().add(change));
    }

    private void sumTip(BigDecimal tip) {
        if (tip == null) {
            return;
        }
        if (getTip() == null) {
            setTip(BigDecimal.ZERO);
        }
        setTip(getTip().add(tip));

    }

    private void sumSubtotal(BigDecimal subTotal) {
        if (subTotal == null) {
            return;
        }
        if (getSubTotal() == null) {
            setSubTotal(BigDecimal.ZERO);
        }
        setSubTotal(getSubTotal().add(subTotal));
    }
}
