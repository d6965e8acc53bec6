/*
 * Holds a single shared operating window, set through chained with-methods, whose start may come
 * after its end when the window runs past midnight. Both queries read the current clock, and both
 * times must be set first or they throw NullPointerException.
 */
package io.tellevan.UltimatePOS.util;

import java.time.LocalDate;
import java.time.LocalTime;

public class OperationDay {

    private static OperationDay instance;

    private LocalTime startTime;
    private LocalTime endTime;


    private OperationDay(){
    }

    public static synchronized OperationDay getInstance(){
        if(instance == null) {
            instance = new OperationDay();
        }
        return instance;
    }

    /**
     *
     * @param startDate is the time the operation starts.
     */
    public OperationDay withStartDate(LocalTime startDate){
        startTime = startDate;
        return this;
    }

    /**
     *
     * @param endDate is the time the operation finishes.
     */
    public OperationDay withEndDate(LocalTime endDate){
        endTime = endDate;
        return this;
    }

    /**
     * Example with the window from 08:00 to 02:00: at 23:00 the first check fails and the second
     * matches, giving today. At 01:00 the third matches, giving yesterday. At 05:00 nothing
     * matches and the result is null.
     */
    public LocalDate returnOperationDate(){

        LocalTime time = LocalTime.now();
        LocalDate date = LocalDate.now();

        if(time.compareTo(this.startTime) >= 0 && time.compareTo(this.endTime) <= 0){
            return date;
        }

        if(time.compareTo(this.startTime) >= 0 && time.compareTo(this.endTime) >= 0){
            return date;
        }
        if(time.compareTo(this.startTime) <= 0 && time.compareTo(this.endTime) <= 0){
            return date.minusDays(1);
        }

        return null;
    }

    /**
     * Handles windows that cross midnight by switching from AND to OR. The bounds themselves are
     * excluded, so exactly 08:00 in a window starting at 08:00 returns false.
     */
    public boolean isTimeOperation() {

        LocalTime now = LocalTime.now();

        if (this.startTime.isBefore(this.endTime)) {
            return now.isAfter(this.startTime) && now.isBefore(this.endTime);
        } else {
            return now.isAfter(this.startTime) || now.isBefore(this.endTime);
        }
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }
}
