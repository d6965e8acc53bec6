/*
 * Plain mutable bean of ten fields with no logic, so every value is exactly what the last setter
 * stored and null before that. GlobalCashOutDTO keeps a list of these in its childs field. It
 * mixes resolved text (registerName, cashierName) with raw identifiers (uuid, supervisorClose). It
 * does not implement SerializedEntity, unlike AssignGlobalCashOutDTO.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import io.tellevan.UltimatePOS.domain.CashoutStatus;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

public class CloseCahsOutShowDTO{

    private UUID uuid;
    /**
     * Amounts here have no zero default, unlike StockValuationResultDTO, so a reader that adds
     * them must handle null.
     */
    private BigDecimal finalAmount;
    private LocalDateTime endDate;
    /**
     * Held as a UUID rather than a name, unlike cashierName, so showing a person needs a separate
     * lookup.
     */
    private UUID supervisorClose;
    private CashoutStatus status;
    private String registerName;
    private String cashierName;
    private LocalDateTime startDate;
    private BigDecimal initialAmount;
    /**
     * Boxed Integer, so unboxing it into an int throws NullPointerException while it is unset.
     */
    private Integer dayConsecutive;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public BigDecimal getFinalAmount() {
        return finalAmount;
    }

    public void setFinalAmount(BigDecimal finalAmount) {
        this.finalAmount = finalAmount;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }

    public UUID getSupervisorClose() {
        return supervisorClose;
    }

    public void setSupervisorClose(UUID supervisorClose) {
        this.supervisorClose = supervisorClose;
    }

    public CashoutStatus getStatus() {
        return status;
    }

    public void setStatus(CashoutStatus status) {
        this.status = status;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public BigDecimal getInitialAmount() {
        return initialAmount;
    }

    public void setInitialAmount(BigDecimal initialAmount) {
        this.initialAmount = initialAmount;
    }

    public Integer getDayConsecutive() {
        return dayConsecutive;
    }

    public void setDayConsecutive(Integer dayConsecutive) {
        this.dayConsecutive = dayConsecutive;
    }
}
