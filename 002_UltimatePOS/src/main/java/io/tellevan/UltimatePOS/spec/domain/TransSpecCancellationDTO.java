/*
 * Plain request holder with no validation: the place UUID and the two LocalDate bounds arrive
 * unchecked, so a null field or an end before the start passes through as is.
 */
package io.tellevan.UltimatePOS.spec.domain;

import java.time.LocalDate;
import java.util.UUID;

/**
 * Request to process the special cancellations of a place between two days, both inclusive.
 */
public class TransSpecCancellationDTO {

    private UUID placeUuid;

    private LocalDate initialDate;

    /**
     * LocalDate carries no time zone, so the range is counted in calendar days.
     */
    private LocalDate endDate;

    public UUID getPlaceUuid() {
        return placeUuid;
    }

    public void setPlaceUuid(UUID placeUuid) {
        this.placeUuid = placeUuid;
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
}
