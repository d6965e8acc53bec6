/*
 * Persists an item in pos_item together with its taxes, category, measure unit, stock limits and
 * type. Child rows for presentations, zones and provider items sit on the mappedBy side, so
 * addPresentation, addItemZone and addProviderItem first point each child back at this item, since
 * the child's own item field is what fills its foreign key. The catalog list is transient and
 * lives only in memory. Jackson annotations on each relation trim the nested objects, and the
 * registered AuditableListener reaches the embedded Audit through the Auditable accessors.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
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
 * The indexes cover the description, category, owner, audit-user and both tax foreign-key columns.
 * The class-level ignore list keeps Hibernate lazy-proxy internals out of JSON when a proxied Item
 * is serialized.
 */
@Entity
@Table(name = "pos_item", indexes = {
    @Index(columnList = "description"),
    @Index(columnList = "category_uuid"),
    @Index(columnList = "owner_uuid"),
    @Index(columnList = "created_by"),
    @Index(columnList = "updated_by"),
    @Index(columnList = "iva_uuid"),
    @Index(columnList = "ieps_uuid")
})
@EntityListeners({AuditableListener.class})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Item implements Auditable, Serializable, SerializedEntity {

    // No generator is declared, so the identifier must be assigned through the constructor or
    // setUuid before the entity is persisted.
    @Id
    private UUID uuid;

    private String description;

    private String satKey;

    private String accountingKey;

    private String unitKey;

    // Starts false on new instances; isTaxesIncluded and getTaxesIncluded both read this field.
    private Boolean taxesIncluded = false;

    private String line;

    // Loaded lazily. The JSON view drops the owner's credential and account-state fields, while
    // allowSetters still lets incoming JSON set them.
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties(value = {"password", "owner", "type", "roles", "enterprises", "places", "pin", "enabled", "username", "authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired"}, allowSetters = true)
    private User owner;

    @Embedded
    @JsonIgnoreProperties(value = {"mapRepresentation"}, allowSetters = true)
    private Audit audit;

    // Both tax references hide the tax's owner, audit, amount and perUnit in JSON, so a serialized
    // item shows only the remaining tax fields.
    @ManyToOne
    @JsonIgnoreProperties(value = {"owner", "audit", "amount", "perUnit"}, allowSetters = true)
    private Tax iva;

    @ManyToOne
    @JsonIgnoreProperties(value = {"owner", "audit", "amount", "perUnit"}, allowSetters = true)
    private Tax ieps;

    @ManyToOne
    @JsonIgnoreProperties(value = {"owner", "audit"}, allowSetters = true)
    private ItemCategory category;

    // Cascades every operation to presentations but declares no orphanRemoval, so taking a
    // presentation out of this set does not delete its row.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "item")
    @JsonIgnoreProperties(value = "item", allowSetters = true)
    private Set<Presentation> presentations = new HashSet<>();

    private Boolean delete = false;

    private String color;

    private String image;

    // Stored by constant name, so reordering ItemType is harmless, but renaming a constant no
    // longer matches rows already saved.
    @Enumerated(EnumType.STRING)
    private ItemType itemType;

    // Only persist and merge cascade, yet orphanRemoval deletes an ItemZone row once it leaves
    // this set. @JsonIgnore keeps zones out of JSON in both directions.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.LAZY, mappedBy = "item", orphanRemoval = true)
    @JsonIgnore
    private Set<ItemZone> zones = new HashSet<>();

    @ManyToOne
    @JsonIgnoreProperties(value = {"owner"}, allowSetters = true)
    @JoinColumn(name = "pos_item_uuid_measure_unit")
    private MeasureUnit measureUnit;

    @Column(name = "pos_item_numeric_min_stock")
    private BigDecimal minStock;

    @Column(name = "pos_item_numeric_max_stock")
    private BigDecimal maxStock;

    @Column(name = "pos_item_boolean_is_inventoriable")
    private Boolean isInventoriable;

    @Column(name = "pos_item_is_elaborated")
    private Boolean isElaborated;

    // Cascades all operations and removes orphans, so a ProviderItem dropped from this set is
    // deleted on flush.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "item", orphanRemoval = true)
    @JsonIgnoreProperties(value = {"item"}, allowSetters = true)
    private Set<ProviderItem> providerItems = new HashSet<>();

    // Transient, so it is never written to pos_item. It starts empty, so appendCatalog works on a
    // fresh instance.
    @Transient
    private List<ItemsCatalog> catalog = new ArrayList<>();

    public Item() {
    }

    public Item(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSatKey() {
        return satKey;
    }

    public void setSatKey(String satKey) {
        this.satKey = satKey;
    }

    public String getAccountingKey() {
        return accountingKey;
    }

    public void setAccountingKey(String accountingKey) {
        this.accountingKey = accountingKey;
    }

    public String getUnitKey() {
        return unitKey;
    }

    public void setUnitKey(String unitKey) {
        this.unitKey = unitKey;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    public Audit getAudit() {
        return audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;
    }

    public ItemCategory getCategory() {
        return category;
    }

    public void setCategory(ItemCategory category) {
        this.category = category;
    }

    public Tax getIva() {
        return iva;
    }

    public void setIva(Tax iva) {
        this.iva = iva;
    }

    public Tax getIeps() {
        return ieps;
    }

    public void setIeps(Tax ieps) {
        this.ieps = ieps;
    }

    public Boolean isTaxesIncluded() {
        return taxesIncluded;
    }

    public void setTaxesIncluded(Boolean taxesIncluded) {
        this.taxesIncluded = taxesIncluded;
    }

    public Set<Presentation> getPresentations() {
        return presentations;
    }

    public void setPresentations(Set<Presentation> presentations) {
        this.presentations = presentations;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    // Sets the back-reference first, then assigns a random UUID only when none is present, so an
    // existing identifier is kept. HashSet.add ignores an element equal to one already stored, so
    // whether a second presentation is kept depends on Presentation's equals and hashCode.
    public void addPresentation(Presentation presentation) {
        presentation.setItem(this);
        if (presentation.getUuid() == null) {
            presentation.setUuid(UUID.randomUUID());
        }
        this.presentations.add(presentation);
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public Set<ItemZone> getZones() {
        return zones;
    }

    public void setZones(Set<ItemZone> zones) {
        this.zones = zones;
    }

    /**
     * Links the zone to this item; if it is already linked, only its salable flag is updated.
     *
     * @param zone item zone to add
     */
    public void addItemZone(ItemZone zone) {
        // This must run before contains, because ItemZone equality compares item and zone. An
        // ItemZone still pointing at another item, or at none, would never match an entry already
        // in the set.
        zone.setItem(this);

        // When an equal entry exists, the set keeps the stored object and only copies isSalable
        // onto it. The lookup compares zone UUIDs, so zone.getZone() and its UUID must be
        // non-null. Example: zone A is stored as salable, and a new ItemZone for zone A arrives
        // with isSalable false; the stored entry becomes non-salable and the new object is
        // discarded.
        if (zones.contains(zone)) {
            Optional<ItemZone> currentItemZone = zones.stream().filter(itemZone -> itemZone.getZone().getUuid().equals(zone.getZone().getUuid())).findAny();
            if (currentItemZone.isPresent()) {
                ItemZone itemZone = currentItemZone.get();
                itemZone.setIsSalable(zone.getIsSalable());
            }
        } else {
            // A new pairing is stored as given, and the persist and merge cascade saves it with
            // the item.
            zones.add(zone);
        }
    }

    public Boolean getTaxesIncluded() {
        return taxesIncluded;
    }

    public MeasureUnit getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(MeasureUnit measureUnit) {
        this.measureUnit = measureUnit;
    }

    public BigDecimal getMinStock() {
        return minStock;
    }

    public void setMinStock(BigDecimal minStock) {
        this.minStock = minStock;
    }

    public BigDecimal getMaxStock() {
        return maxStock;
    }

    public void setMaxStock(BigDecimal maxStock) {
        this.maxStock = maxStock;
    }

    public Boolean getIsInventoriable() {
        return isInventoriable;
    }

    public void setIsInventoriable(Boolean isInventoriable) {
        this.isInventoriable = isInventoriable;
    }

    public Set<ProviderItem> getProviderItems() {
        return providerItems;
    }

    public void setProviderItems(Set<ProviderItem> providerItems) {
        this.providerItems = providerItems;
    }

    // Follows the same steps as addPresentation: set the back-reference, generate a UUID only when
    // missing, then add to the set.
    public void addProviderItem(ProviderItem providerItem) {
        providerItem.setItem(this);
        if (providerItem.getUuid() == null) {
            providerItem.setUuid(UUID.randomUUID());
        }
        this.providerItems.add(providerItem);
    }

    public Boolean getIsElaborated() {
        return isElaborated;
    }

    public void setIsElaborated(Boolean isElaborated) {
        this.isElaborated = isElaborated;
    }

    public List<ItemsCatalog> getCatalog() {
        return catalog;
    }

    public void setCatalog(List<ItemsCatalog> catalog) {
        this.catalog = catalog;
    }

    // Goes through getCatalog, so it appends to whichever list setCatalog last installed, and that
    // list must be non-null.
    public void appendCatalog(ItemsCatalog catalog) {
        this.getCatalog().add(catalog);
    }

}
