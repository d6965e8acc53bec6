/*
 * Join entity linking one Item to one Zone with a per-zone salable flag. Both many-to-one fields
 * carry @Id, so the pair identifies a row of tbl_item_zone. equals and hashCode use that same
 * pair, and Item.addItemZone relies on this to find an existing link.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.user.domain.Zone;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tbl_item_zone", indexes = {
    @Index(columnList = "item_uuid"),
    @Index(columnList = "zone_uuid")
})
public class ItemZone implements Serializable {

    // Lazily loaded. The JSON view drops the item's owner, audit, taxes and child collections.
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "item_uuid")
    @JsonIgnoreProperties(value = {"owner", "audit", "iva", "ieps", "presentations", "providerItems"}, allowSetters = true)
    private Item item;

    @Id
    @ManyToOne
    @JoinColumn(name = "zone_uuid")
    @JsonIgnoreProperties(value = {"items", "owner", "places", "items"}, allowSetters = true)
    private Zone zone;

    @Column(name = "item_zone_is_salable")
    private Boolean isSalable;

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public Zone getZone() {
        return zone;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    public Boolean getIsSalable() {
        return isSalable;
    }

    public void setIsSalable(Boolean isSalable) {
        this.isSalable = isSalable;
    }

    // Hashes the item and zone, so changing either one after the object is in a HashSet such as
    // Item.zones strands the entry. Item declares no equals or hashCode, so the item part matches
    // only the same instance.
    @Override
    public int hashCode() {
        return Objects.hash(item, zone);
    }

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
        final ItemZone other = (ItemZone) obj;
        return Objects.equals(this.item, other.item) && Objects.equals(this.zone, other.zone);
    }

}
