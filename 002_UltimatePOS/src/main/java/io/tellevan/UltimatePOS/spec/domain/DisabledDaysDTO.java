package io.tellevan.UltimatePOS.spec.domain;

import java.util.List;

/**
 * Days a place can no longer process as special cancellation, as epoch milliseconds: the days
 * already processed, and the earliest day still open.
 */
public class DisabledDaysDTO {

    private List<Long> days;

    private long startDay;

    public List<Long> getDays() {
        return days;
    }

    public void setDays(List<Long> days) {
        this.days = days;
    }

    public long getStartDay() {
        return startDay;
    }

    public void setStartDay(long startDay) {
        this.startDay = startDay;
    }
}
