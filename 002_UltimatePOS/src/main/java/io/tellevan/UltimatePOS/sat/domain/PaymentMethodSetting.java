/*
 * Stores one typed boolean setting for a PaymentMethod, one row per setting, in its own table. The
 * type is written as the enum constant's name, so renaming a PaymentMethodSettingType constant
 * leaves existing rows unreadable. Value is a nullable Boolean, and no id generator is declared,
 * so callers assign the uuid.
 */
package io.tellevan.UltimatePOS.sat.domain;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tbl_payment_method_setting", indexes = @Index(columnList = "payment_method_uuid"))
public class PaymentMethodSetting {
    
    @Id
    private UUID uuid;

    @Enumerated(EnumType.STRING)
    private PaymentMethodSettingType type;

    @Column
    private Boolean value;

    /**
     * Eager many-to-one on the indexed payment_method_uuid column, so several settings may point
     * at the same method.
     */
    @ManyToOne
    @JoinColumn(name = "payment_method_uuid")
    PaymentMethod paymentMethod;

    public UUID getUuid() {
        return this.uuid;
    }


    public PaymentMethodSettingType getType() {
        return this.type;
    }

    public Boolean getValue() {
        return this.value;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setType(PaymentMethodSettingType type) {
        this.type = type;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }

    public PaymentMethod getPaymentMethod() {
        return this.paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    
    

}
