/*
 * JPA entity for a row of tbl_trans_scpd, linking one calendar day to a processed cancellation
 * record. The custom day repository counts these rows by place and date range, and turns them into
 * epoch milliseconds for a calendar. A day stored here therefore counts as already processed for
 * the parent cancellation's place.
 */
package io.tellevan.UltimatePOS.spec.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity represent a day that has been processed already
 * it avoids a double processing for a same day
 *
 */
@Entity
@Table(name = "tbl_trans_scpd", indexes = { @Index(columnList = "trans_scp_uuid_id") })
public class TransSpecCancellationProcessedDay {

    @Id
    @Column(name = "trans_scpd_uuid_id")
    private UUID id;

    // The join column trans_scp_uuid_id is indexed, and queries join through it to reach the
    // place. When serializing the parent, Jackson skips its place and user.
    @ManyToOne
    @JoinColumn(name = "trans_scp_uuid_id")
    @JsonIgnoreProperties({"place", "user"})
    private TransSpecCancellationProcessed transSpecCancellationProcessed;

    @Column(name = "trans_scpd_dtm_day")
    private LocalDate day;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public TransSpecCancellationProcessed getTransSpecCancellationProcessed() {
        return transSpecCancellationProcessed;
    }

    public void setTransSpecCancellationProcessed(TransSpecCancellationProcessed transSpecCancellationProcessed) {
        this.transSpecCancellationProcessed = transSpecCancellationProcessed;
    }

    public LocalDate getDay() {
        return day;
    }

    public void setDay(LocalDate day) {
        this.day = day;
    }
}
