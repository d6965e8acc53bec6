/*
 * A persisted, audited tax-regime record holding a uuid, a code of at most five characters and a
 * name, with the code and name columns indexed. It declares no entity listener and keeps Object's
 * equals and hashCode, so two instances are equal only when they are the same object. Jackson
 * skips Hibernate proxy internals when serializing.
 */
package io.tellevan.UltimatePOS.sat.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "sat_tax_regime", indexes = {
    @Index(columnList = "name"),
    @Index(columnList = "satCode")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class TaxRegime implements Serializable, Auditable {

    // No generator is declared, so callers must assign the id before persisting.
    @Id
    private UUID uuid;

    @Column(length = 5)
    private String satCode;

    private String name;

    // Audit columns are stored in this table and exposed through the Auditable getter and setter.
    @Embedded
    private Audit audit;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getSatCode() {
        return satCode;
    }

    public void setSatCode(String satCode) {
        this.satCode = satCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Audit getAudit() {
        return this.audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;

    }
}
