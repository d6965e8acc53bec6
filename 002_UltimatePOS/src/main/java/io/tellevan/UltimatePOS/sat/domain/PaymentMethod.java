/*
 * A persisted, audited payment-method record with a code, name, icon, owning user, a set of
 * boolean switches, a linked behavior and an optional second payment method used for refunds.
 * AuditableListener is registered for entity events and works through the embedded Audit exposed
 * by getAudit and setAudit. Jackson annotations keep proxy internals, most User fields and nested
 * refund-method details out of JSON. Equality and hash code use only name and satCode, so
 * instances with different uuids but the same name and code are equal. The catalog list is
 * transient and is never stored.
 */
package io.tellevan.UltimatePOS.sat.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.PaymentMethodCatalog;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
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
 * The name and satCode indexes serve lookups on those columns, and the third index covers the join
 * column declared on paymentMethodBahavior.
 */
@Entity
@Table(name = "sat_payment_method", indexes = {
    @Index(columnList = "name"),
    @Index(columnList = "satCode"),
    @Index(columnList = "payment_method_behavior_uuid_behavior")
})
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class PaymentMethod implements Auditable, Serializable, SerializedEntity {

    // No generator is declared, so callers must assign the uuid through the constructor or setUuid
    // before persisting.
    @Id
    private UUID uuid;

    // The column is capped at five characters.
    @Column(length = 5)
    private String satCode;

    private String name;
    private String icon ;

    // Loaded lazily, on first access; the ignore list strips credentials, roles, account flags and
    // relations from the serialized owner.
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties({"name", "password", "owner", "type", "roles", "enterprises", "places", "pin", "authorities",
        "accountNonExpired", "accountNonLocked", "credentialsNonExpired", "enabled", "username"})
    private User owner;

    // Audit columns are stored in this table rather than in a separate one.
    @Embedded
    private Audit audit;

    // Each of these flags is a nullable Boolean that starts as FALSE on a new instance, but a null
    // passed to its setter is kept and persisted as null.
    @Column(name="sat_payment_method_boolean_deleted")
    private Boolean deleted = Boolean.FALSE;

    @Column(name="sat_payment_method_is_ask_reference")
    private Boolean askReference = Boolean.FALSE;

    @Column(name="sat_payment_method_is_accept_tip")
    private Boolean acceptTip = Boolean.FALSE;

    @Column(name="sat_payment_method_is_make_points")
    private Boolean makePoints = Boolean.FALSE;

    @Column(name="sat_payment_method_is_bankable")
    private Boolean isBankable = Boolean.FALSE;

    @Column(name="sat_payment_method_is_has_payment_as_refund")
    private Boolean hasPaymentAsRefund = Boolean.FALSE;

    @Column(name="sat_payment_method_is_allow_refund")
    private Boolean allowRefund = Boolean.FALSE;

    @Column(name="sat_payment_method_is_show_amount")
    private Boolean showAmount = Boolean.FALSE;

    // Uses the default eager fetch, so the behavior loads with the method; ignoring its
    // paymentMethods list stops serialization from cycling back here, and JSON exposes the
    // property under the name paymentMethodBahavior as spelled.
    @ManyToOne
    @JoinColumn(name = "payment_method_behavior_uuid_behavior")
    @JsonIgnoreProperties({"paymentMethods"})
    private PaymentMethodBehavior paymentMethodBahavior;

    // A self-reference loaded lazily; the nested method is serialized without its own
    // paymentAsRefund, behavior, owner or audit, so the output stops after one level.
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties({"paymentAsRefund", "paymentMethodBahavior", "owner", "audit"})
    @JoinColumn(name = "sat_payment_method_uuid_payment_as_refund")
    private PaymentMethod paymentAsRefund;

    // Neither stored nor serialized; it starts empty, so getCatalog returns a list unless
    // setCatalog(null) was called.
    @Transient
    @JsonIgnore
    private List < PaymentMethodCatalog > catalog = new ArrayList < > ();

    public PaymentMethod() {
    }

    // Builds an instance holding only the id; every other field keeps its default, and the flags
    // start as FALSE.
    public PaymentMethod(UUID uuid) {
        this.uuid = uuid;
    }

    // Declared after the constructors but mapped the same way as the other flags, with a FALSE
    // default.
    @Column(name="sat_payment_method_is_allow_cancel")
    private Boolean allowCancel = Boolean.FALSE;
    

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

    public String getSatCode() {
        return satCode;
    }

    public void setSatCode(String satCode) {
        this.satCode = satCode;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    // Hashes only name and satCode, in step with equals; with both null the result is 31 * (31 * 1
    // + 0) + 0 = 961.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((satCode == null) ? 0 : satCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The runtime classes must match exactly, so an instance of a subclass never equals a
        // plain PaymentMethod.
        if (getClass() != obj.getClass())
            return false;
        PaymentMethod other = (PaymentMethod) obj;
        // Two null names count as equal; the same rule applies to satCode below.
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (satCode == null) {
            if (other.satCode != null)
                return false;
        } else if (!satCode.equals(other.satCode))
            return false;
        return true;
    }


    @Override
    public Audit getAudit() {
        return this.audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public PaymentMethodBehavior getPaymentMethodBahavior() {
        return paymentMethodBahavior;
    }

    public void setPaymentMethodBahavior(PaymentMethodBehavior paymentMethodBahavior) {
        this.paymentMethodBahavior = paymentMethodBahavior;
    }

    public PaymentMethod getPaymentAsRefund() {
        return this.paymentAsRefund;
    }

    public void setPaymentAsRefund(PaymentMethod paymentAsRefund) {
        this.paymentAsRefund = paymentAsRefund;
    }

    public Boolean getAskReference() {
        return this.askReference;
    }

    public void setAskReference(Boolean askReference) {
        this.askReference = askReference;
    }

    public Boolean getAcceptTip() {
        return this.acceptTip;
    }

    public void setAcceptTip(Boolean acceptTip) {
        this.acceptTip = acceptTip;
    }

    public Boolean getIsBankable() {
        return this.isBankable;
    }

    public void setIsBankable(Boolean isBankable) {
        this.isBankable = isBankable;
    }

    public Boolean getHasPaymentAsRefund() {
        return this.hasPaymentAsRefund;
    }

    public void setHasPaymentAsRefund(Boolean hasPaymentAsRefund) {
        this.hasPaymentAsRefund = hasPaymentAsRefund;
    }

    public Boolean getAllowRefund() {
        return this.allowRefund;
    }

    public void setAllowRefund(Boolean allowRefund) {
        this.allowRefund = allowRefund;
    }

    public Boolean getMakePoints() {
        return this.makePoints;
    }

    public void setMakePoints(Boolean makePoints) {
        this.makePoints = makePoints;
    }

    public Boolean getShowAmount() {
        return this.showAmount;
    }

    public void setShowAmount(Boolean showAmount) {
        this.showAmount = showAmount;
    }

    public List<PaymentMethodCatalog> getCatalog() {
        return this.catalog;
    }

    public void setCatalog(List<PaymentMethodCatalog> catalog) {
        this.catalog = catalog;
    }

    public Boolean getAllowCancel() {
        return this.allowCancel;
    }

    public void setAllowCancel(Boolean allowCancel) {
        this.allowCancel = allowCancel;
    }

}
