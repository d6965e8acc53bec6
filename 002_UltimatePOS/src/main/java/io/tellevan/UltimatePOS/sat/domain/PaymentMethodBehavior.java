package io.tellevan.UltimatePOS.sat.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * How a payment method behaves, such as cash or card. Payment methods point at one behavior,
 * which is looked up by its description.
 */
@Entity
@Table(name = "sat_payment_method_behavior", indexes = {
    @Index(columnList = "description")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class PaymentMethodBehavior implements Serializable, SerializedEntity {

    // No generator is declared, so the uuid must be set before persisting.
    @Id
    private UUID uuid;

    private String code;

    private String description;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
