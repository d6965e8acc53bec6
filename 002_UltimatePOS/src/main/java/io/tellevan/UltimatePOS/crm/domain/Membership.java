/*
 * JPA entity linking one Client to one Club under a UUID key, with BigDecimal points and credit
 * and a LocalDateTime vigency. Both associations are fetched lazily, so club and client may be
 * proxies that need an open persistence context when first read.
 */
package io.tellevan.UltimatePOS.crm.domain;

import io.tellevan.UltimatePOS.domain.Client;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Membership {
    /**
     * The id has no generated-value annotation, so setUuid must be called before the entity is
     * persisted.
     */
    @Id
    private UUID uuid;
    @ManyToOne(fetch = FetchType.LAZY)
    public Club club;
    @ManyToOne(fetch = FetchType.LAZY)
    private Client client;
    /**
     * Points and credit start as null, not zero, until their setters are called.
     */
    private BigDecimal points;
    private BigDecimal credit;
    private LocalDateTime vigency;

    public Club getClub() {
        return club;
    }

    public Client getClient() {
        return client;
    }

    public BigDecimal getPoints() {
        return points;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setClub(Club club) {
        this.club = club;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setPoints(BigDecimal points) {
        this.points = points;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public LocalDateTime getVigency() {
        return vigency;
    }

    public void setVigency(LocalDateTime vigency) {
        this.vigency = vigency;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
