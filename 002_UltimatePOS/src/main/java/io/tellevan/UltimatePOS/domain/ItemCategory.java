/*
 * Persists an item category in pos_item_category with a name, color, image, owner and audit data.
 * Two lazy references, itemCategory and classification, point at other rows of the same table.
 * typeNode and type are stored as enum names. The category is audited through the embedded Audit
 * and AuditableListener. The transient catalog list is neither persisted nor serialized.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.CategoryCatalog;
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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The ignore list on hibernateLazyInitializer and handler matters here because every relation is
 * lazy, so serialized references may be Hibernate proxies.
 */
@Entity
@Table(name = "pos_item_category", indexes = {
    @Index(columnList = "name"),
    @Index(columnList = "item_category_uuid"),
    @Index(columnList = "owner_uuid "),
    @Index(columnList = "created_by"),
    @Index(columnList = "updated_by"),
    @Index(columnList = "pos_item_category_varchar_type"),
    @Index(columnList = "pos_item_category_uuid_classification")
})
@EntityListeners({AuditableListener.class})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ItemCategory implements Serializable, Auditable, SerializedEntity {

    // No generator is declared, so callers supply the UUID through the constructor or setUuid.
    @Id
    private UUID uuid;

    private String name;

    // Lazily loaded reference to another category in this table. The JSON view omits that
    // category's owner and audit.
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties(value = {"owner", "audit"}, allowSetters = true)
    private ItemCategory itemCategory;

    // Lazy owner whose JSON view hides the name, credentials, account flags and parent, while
    // allowSetters still accepts them on input.
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties(value = {"name", "password", "owner", "type", "roles", "enterprises", "places", "pin", "authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired", "enabled", "username","parent"}, allowSetters = true)
    private User owner;

    @Embedded
    private Audit audit;

    private String color;

    private String image;

    // A second self-reference with its own join column, the one the classification index covers.
    // It is also lazy and also trims owner and audit from JSON.
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties(value = {"owner", "audit"}, allowSetters = true)
    @JoinColumn(name = "pos_item_category_uuid_classification")
    private ItemCategory classification;

    // Unlike Item and MeasureUnit, this field has no default, so a new category holds null until
    // setDelete is called.
    @Column(name = "item_category_is_delete")
    private Boolean delete;

    // Both enums are stored by constant name. typeNode uses the default column name, while type
    // uses the explicitly named column that the table index lists.
    @Column
    @Enumerated(EnumType.STRING)
    private ItemCategoryTypeNode typeNode;

    @Column(name = "pos_item_category_varchar_type")
    @Enumerated(EnumType.STRING)
    private ItemCategoryType type;
    
    // Transient and ignored by Jackson, so it only carries values in memory.
    @Transient
    @JsonIgnore
    private List<CategoryCatalog> catalog = new ArrayList<>();

    public ItemCategory() {
    }

    public ItemCategory(UUID uuid) {
        this.uuid = uuid;
    }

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

    public ItemCategory getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(ItemCategory itemCategory) {
        this.itemCategory = itemCategory;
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

    public ItemCategoryTypeNode getTypeNode() {
        return typeNode;
    }

    public void setTypeNode(ItemCategoryTypeNode typeNode) {
        this.typeNode = typeNode;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public ItemCategoryType getType() {
        return type;
    }

    public void setType(ItemCategoryType type) {
        this.type = type;
    }

    public ItemCategory getClassification() {
        return classification;
    }

    public void setClassification(ItemCategory classification) {
        this.classification = classification;
    }

    public List<CategoryCatalog> getCatalog() {
        return catalog;
    }

    public void setCatalog(List<CategoryCatalog> catalog) {
        this.catalog = catalog;
    }

}
