/*
 * Persists a unit of measure in pos_measure_unit with a name, a code, a satCode and an owning
 * user. Item references it through its pos_item_uuid_measure_unit join column. The delete flag
 * starts false, and the catalog list exists only in memory.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.tellevan.UltimatePOS.catalog.domain.MeasureUnitCatalog;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "pos_measure_unit", indexes = {
    @Index(columnList = "name"),
    @Index(columnList = "satCode"),
    @Index(columnList = "owner_uuid")
})
public class MeasureUnit implements Serializable, SerializedEntity{

    // No generator is declared, so callers supply the UUID through the constructor or setUuid.
    @Id
    private UUID uuid;

    /**
     * Nombre de la unidad: Pieza, servicio, kilogramos, paquetes, litros, etc.
     */
    private String name;

    private String code;

    private String satCode;

    // Starts as Boolean.FALSE and is stored in its own named column.
    @Column(name = "pos_measure_unit_is_deleted")
    private Boolean delete = Boolean.FALSE;

    // Transient and ignored by Jackson, so it is never written to the table nor sent in JSON.
    @Transient
    @JsonIgnore
    private List<MeasureUnitCatalog> catalog = new ArrayList<>();

    // Loaded lazily. Its default join column, owner_uuid, is the one the table's owner index
    // lists.
    @ManyToOne(fetch = FetchType.LAZY)
    private User owner;

    public MeasureUnit() {
    }

    public MeasureUnit(UUID uuid) {
        this.uuid = uuid;
    }
    
    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public List<MeasureUnitCatalog> getCatalog() {
        return catalog;
    }

    public void setCatalog(List<MeasureUnitCatalog> catalog) {
        this.catalog = catalog;
    }

}
