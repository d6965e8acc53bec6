/*
 * Persists one special-cancellation run for a place and user: the day range it covered, the summed
 * cost and price, and its processed items and days as cascaded child rows. Place and User are
 * mapped relations whose foreign-key columns are indexed, so runs can be looked up by place or by
 * user. Both child lists are inverse sides of their relations. Serializing a run also walks into
 * its children, which skip their own parent field.
 */
package io.tellevan.UltimatePOS.spec.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A special cancellation already processed for a place over a range of days, with the items it
 * returned and the days it covers. Cost and price are the totals of its items.
 */
@Entity
@Table(name = "tbl_trans_scp", indexes = {
        @Index(columnList = "usr_place_uuid_place"),
        @Index(columnList = "usr_user_uuid_user")
})
public class TransSpecCancellationProcessed implements Serializable, SerializedEntity {

    // No generator is declared, so the caller sets the id before saving.
    @Id
    @Column(name = "trans_scp_uuid_id")
    private UUID id;

    // The entity never fills this itself; it stays null unless the caller sets it.
    @Column(name = "trans_scp_tmt_created_on")
    private LocalDateTime createdOn;

    // Both ends of the range are inclusive.
    @Column(name = "trans_scp_dtm_initial_date")
    private LocalDate initialDate;

    // With inclusive ends, equal initial and end dates cover one day, e.g. 1 to 3 March covers
    // three days.
    @Column(name = "trans_scp_dtm_end_date")
    private LocalDate endDate;

    // Totals start at zero, so item amounts can be added to them right away.
    @Column(name = "trans_scp_num_cost", precision = 19, scale = 6)
    private BigDecimal cost = BigDecimal.ZERO;

    // Precision 19 and scale 6 leave 13 integer digits and 6 decimals.
    @Column(name = "trans_scp_num_price", precision = 19, scale = 6)
    private BigDecimal price = BigDecimal.ZERO;

    // A mapped relation, unlike Warehouse, which keeps its place as uuid text.
    @ManyToOne
    @JoinColumn(name = "usr_place_uuid_place")
    private Place place;

    @ManyToOne
    @JoinColumn(name = "usr_user_uuid_user")
    private User user;

    // The child's transSpecCancellationProcessed field owns each link, so every child added here
    // needs that back-reference. Saving the parent cascades to the children.
    @OneToMany(mappedBy = "transSpecCancellationProcessed", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JsonIgnoreProperties("transSpecCancellationProcessed")
    private List<TransSpecCancellationProcessedItem> itemsProcessed = new ArrayList<>();

    // Follows the same ownership and cascade rule as itemsProcessed, so each day needs its
    // back-reference. Being lazy, the list may fail to load outside an open Hibernate session.
    @OneToMany(mappedBy = "transSpecCancellationProcessed", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JsonIgnoreProperties("transSpecCancellationProcessed")
    private List<TransSpecCancellationProcessedDay> daysProcessed = new ArrayList<>();

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public LocalDateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(LocalDateTime createdOn) {
        this.createdOn = createdOn;
    }

    public LocalDate getInitialDate() {
        return initialDate;
    }

    public void setInitialDate(LocalDate initialDate) {
        this.initialDate = initialDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getCost() {
        return cost;
    }

    // Replaces the total outright; nothing here keeps it equal to the sum of itemsProcessed, so
    // code that adds items must update it too.
    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<TransSpecCancellationProcessedItem> getItemsProcessed() {
        return itemsProcessed;
    }

    // No orphanRemoval is set, so children left out of a replacement list are not deleted when the
    // parent is saved.
    public void setItemsProcessed(List<TransSpecCancellationProcessedItem> itemsProcessed) {
        this.itemsProcessed = itemsProcessed;
    }

    public List<TransSpecCancellationProcessedDay> getDaysProcessed() {
        return daysProcessed;
    }

    public void setDaysProcessed(List<TransSpecCancellationProcessedDay> daysProcessed) {
        this.daysProcessed = daysProcessed;
    }
}
