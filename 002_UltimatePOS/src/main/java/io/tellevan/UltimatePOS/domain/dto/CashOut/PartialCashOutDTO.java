/*
 * Mutable bean describing one cash-out by identifier, status, folio, daily sequence number,
 * register text and start time. It has no logic, and every field is null until its setter runs.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import io.tellevan.UltimatePOS.domain.CashoutStatus;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.UUID;

public class PartialCashOutDTO {
    private UUID uuid;
    private CashoutStatus status;
    /**
     * BigInteger gives the folio no upper bound, but comparing two folios needs compareTo rather
     * than ==.
     */
    private BigInteger folio;
    /**
     * Boxed Integer, so it may be null and unboxing it then throws NullPointerException.
     */
    private Integer dayConsecutive;
    /**
     * Stored as text, not as a UUID, so it carries no identifier of a register record.
     */
    private String register;
    private LocalDateTime startDate;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public CashoutStatus getStatus() {
        return status;
    }

    public void setStatus(CashoutStatus status) {
        this.status = status;
    }

    public BigInteger getFolio() {
        return folio;
    }

    public void setFolio(BigInteger folio) {
        this.folio = folio;
    }

    public Integer getDayConsecutive() {
        return dayConsecutive;
    }

    public void setDayConsecutive(Integer dayConsecutive) {
        this.dayConsecutive = dayConsecutive;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }
}
