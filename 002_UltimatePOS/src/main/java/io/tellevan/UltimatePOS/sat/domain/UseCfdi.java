/*
 * A JPA catalog row pairing a display name with a CUsoCFDI constant, with both columns indexed for
 * lookups. Jackson skips the Hibernate proxy fields, so a lazily loaded row can be serialized.
 */
package io.tellevan.UltimatePOS.sat.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.sat.jaxb.CUsoCFDI;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * CFDI use catalog entry: the use a receiver gives an invoice, with its SAT code.
 */
@Entity
@Table(name = "sat_use_cfdi", indexes = {
    @Index(columnList = "name"),
    @Index(columnList = "satCode")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class UseCfdi implements Serializable {

    // No generator is declared, so the id must be set before the row is saved.
    @Id
    private UUID uuid;

    private String name;

    // Stored by constant name; findBySatCode expects one entry per code.
    @Enumerated(EnumType.STRING)
    private CUsoCFDI satCode;

    // The no-argument constructor JPA needs to build rows from query results.
    public UseCfdi() {
    }

    // Sets only the id; name and satCode stay null.
    public UseCfdi(UUID uuid) {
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

    // The column holds the constant name, e.g. G_03 rather than the XML value G03.
    public CUsoCFDI getSatCode() {
        return satCode;
    }

    public void setSatCode(CUsoCFDI satCode) {
        this.satCode = satCode;
    }
}
