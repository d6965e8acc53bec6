package io.tellevan.UltimatePOS.domain.impresionArea;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A presentation offered at one place. ImpresionAreaConfig rows hang from it to say where that
 * presentation prints at that place.
 */
@Entity
@Table(name = "tbl_place_presentation", indexes = { @Index(columnList = "place_pres_place_uuid"),
        @Index(columnList = "place_pres_pres_uuid") })
public class PlacePresentation implements Serializable, SerializedEntity {

    // Primary key with no generator declared, so callers must assign it before persisting.
    @Id
    private UUID uuid;

    // Lazy relations: reading them outside an open persistence context can fail.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "place_pres_place_uuid")
    private Place place;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "place_pres_pres_uuid")
    private Presentation presentation;

    public PlacePresentation() {
    }

    public PlacePresentation(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public void setPresentation(Presentation presentation) {
        this.presentation = presentation;
    }
}
