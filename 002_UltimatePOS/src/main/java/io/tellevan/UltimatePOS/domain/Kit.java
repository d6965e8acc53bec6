/*
 * Persists one component line of a kit in pos_kit. Here kit is the Presentation being assembled
 * and presentation is the component, stored with a quantity, a component type, visible and price
 * flags and an optional modifier. Equality and hashing use only the kit and component pair, so the
 * uuid plays no part in set membership. The uuid must be assigned by the caller before persisting.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pos_kit", indexes = {
    @Index(columnList = "kit_uuid"),
    @Index(columnList = "presentation_uuid")})
public class Kit implements Serializable{

    // A fixed serialization version, so Java serialization does not derive one from the class
    // shape.
    private static final long serialVersionUID = 4575006590172397193L;
    
    @Id
    private UUID uuid;

    // The kit side hides kitComponents in JSON, so serializing a component line does not walk back
    // into the kit's component list.
    @ManyToOne
    @JsonIgnoreProperties(value = {"kitComponents"}, allowSetters = true)
    private Presentation kit;

    // The component side hides its own kitComponents plus its key, tax, owner, audit, unit,
    // comment and modifier fields, leaving a compact view of the component.
    @ManyToOne
    @JsonIgnoreProperties(value = {"kitComponents", "presentation", "satKey", "accountingKey", "unitKey", "taxesIncluded", "owner", "audit", "measureUnit", "comments", "presentationModifiers"}, allowSetters = true)
    private Presentation presentation;

    private BigDecimal quantity;

    @Enumerated(EnumType.STRING)
    private KitComponentType type;

    private Boolean visible;

    // A Boolean flag, not an amount.
    private Boolean price;

    @ManyToOne
    @JoinColumn(name = "modifiers_uuid_modifier")
    private Modifier modifier;

    public Kit() {
    }

    public Kit(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public void setPresentation(Presentation presentation) {
        this.presentation = presentation;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public Presentation getKit() {
        return kit;
    }

    public void setKit(Presentation kit) {
        this.kit = kit;
    }

    // Combines kit, then presentation, with multiplier 83 from seed 3, giving hash = 83*(83*3 +
    // h(kit)) + h(presentation) = 20667 + 83*h(kit) + h(presentation). With both null,
    // Objects.hashCode gives 0 and the result is 20667. The int arithmetic wraps on overflow.
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 83 * hash + Objects.hashCode(this.kit);
        hash = 83 * hash + Objects.hashCode(this.presentation);
        return hash;
    }

    // Two kit lines with different uuid, quantity, type or flags compare equal when their kit and
    // component are equal.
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
        final Kit other = (Kit) obj;
        if (!Objects.equals(this.kit, other.kit)) {
            return false;
        }
        if (!Objects.equals(this.presentation, other.presentation)) {
            return false;
        }
        return true;
    }

    public KitComponentType getType() {
        return type;
    }

    public void setType(KitComponentType type) {
        this.type = type;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getPrice() {
        return price;
    }

    public void setPrice(Boolean price) {
        this.price = price;
    }

    public Modifier getModifier() {
        return modifier;
    }

    public void setModifier(Modifier modifier) {
        this.modifier = modifier;
    }
}
