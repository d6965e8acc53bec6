/*
 * Mutable bean that gathers totals for a group of cash-outs, a breakdown list of
 * CloseCashOutPMLDTO and a childs list of CloseCahsOutShowDTO. Both lists start as empty
 * ArrayLists, while every BigDecimal total starts null until set. Neither constructor computes
 * anything: each value is stored as passed. The getters hand out the live lists, so callers may
 * add entries directly.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GlobalCashOutDTO {
    private String supervisorName;
    private BigDecimal totalSale;
    private BigDecimal totalMissing;
    private BigDecimal totalSurplus;
    private BigDecimal totalDeposit;
    private BigDecimal subtotal;
    private BigDecimal totalPaymentCredit;
    private BigDecimal totalWithdrawal;
    /**
     * Starts empty rather than null, so a caller can add to getBreakdown() at once; the
     * six-argument constructor and setBreakdown replace it with whatever list is passed, null
     * included.
     */
    private List<CloseCashOutPMLDTO> breakdown = new ArrayList<>();
    /**
     * Starts empty and is replaced only through setChilds, since neither constructor takes it.
     */
    private List<CloseCahsOutShowDTO> childs = new ArrayList<>();
    /**
     * Kept as a String, not a LocalDateTime as in the child DTOs, so its text format is fixed by
     * whoever builds it.
     */
    private String startDate;
    private BigDecimal totalCredit;
    private BigDecimal totalThirdInvoice;
    private BigDecimal totalGlobalInvoice;
    private String initialThirdInvoiceFolio;
    private String lastThirdInvoiceFolio;
    private String generalInvoiceFolio;
    /**
     * Single identifier for the grouped record, separate from the uuid of each entry in childs.
     */
    private UUID cashOut;

    /**
     * Leaves every total and text field null while breakdown and childs are empty lists.
     */
    public GlobalCashOutDTO(){}

    /**
     * Sets six fields, with the totalMuissing argument going into totalMissing. Deposit,
     * withdrawal, subtotal, credit, invoice totals, folios and cashOut stay null, and childs stays
     * an empty list. The passed breakdown list is stored as the same reference, so later changes
     * to it show through getBreakdown().
     */
    public GlobalCashOutDTO(String supervisorName, BigDecimal totalSale, BigDecimal totalMuissing, BigDecimal totalSurplus, List<CloseCashOutPMLDTO> breakdown, String startDate) {
        this.supervisorName = supervisorName;
        this.totalSale = totalSale;
        this.totalMissing = totalMuissing;
        this.totalSurplus = totalSurplus;
        this.breakdown = breakdown;
        this.startDate = startDate;
    }

    public String getSupervisorName() {
        return supervisorName;
    }

    public void setSupervisorName(String supervisorName) {
        this.supervisorName = supervisorName;
    }

    public BigDecimal getTotalSale() {
        return totalSale;
    }

    public void setTotalSale(BigDecimal totalSale) {
        this.totalSale = totalSale;
    }

    public BigDecimal getTotalMissing() {
        return totalMissing;
    }

    public void setTotalMissing(BigDecimal totalMissing) {
        this.totalMissing = totalMissing;
    }

    public BigDecimal getTotalSurplus() {
        return totalSurplus;
    }

    public void setTotalSurplus(BigDecimal totalSurplus) {
        this.totalSurplus = totalSurplus;
    }

    /**
     * Returns the stored list itself, so adding to or clearing the result changes this object.
     */
    public List<CloseCashOutPMLDTO> getBreakdown() {
        return breakdown;
    }

    public void setBreakdown(List<CloseCashOutPMLDTO> breakdown) {
        this.breakdown = breakdown;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public BigDecimal getTotalDeposit() {
        return totalDeposit;
    }

    public void setTotalDeposit(BigDecimal totalDeposit) {
        this.totalDeposit = totalDeposit;
    }

    public BigDecimal getTotalWithdrawal() {
        return totalWithdrawal;
    }

    public void setTotalWithdrawal(BigDecimal totalWithdrawal) {
        this.totalWithdrawal = totalWithdrawal;
    }

    public BigDecimal getTotalCredit() {
        return totalCredit;
    }

    public void setTotalCredit(BigDecimal totalCredit) {
        this.totalCredit = totalCredit;
    }

    public BigDecimal getTotalThirdInvoice() {
        return totalThirdInvoice;
    }

    public void setTotalThirdInvoice(BigDecimal totalThirdInvoice) {
        this.totalThirdInvoice = totalThirdInvoice;
    }

    public BigDecimal getTotalGlobalInvoice() {
        return totalGlobalInvoice;
    }

    public void setTotalGlobalInvoice(BigDecimal totalGlobalInvoice) {
        this.totalGlobalInvoice = totalGlobalInvoice;
    }

    public String getInitialThirdInvoiceFolio() {
        return initialThirdInvoiceFolio;
    }

    public void setInitialThirdInvoiceFolio(String initialThirdInvoiceFolio) {
        this.initialThirdInvoiceFolio = initialThirdInvoiceFolio;
    }

    public String getLastThirdInvoiceFolio() {
        return lastThirdInvoiceFolio;
    }

    public void setLastThirdInvoiceFolio(String lastThirdInvoiceFolio) {
        this.lastThirdInvoiceFolio = lastThirdInvoiceFolio;
    }

    public String getGeneralInvoiceFolio() {
        return generalInvoiceFolio;
    }

    public void setGeneralInvoiceFolio(String generalInvoiceFolio) {
        this.generalInvoiceFolio = generalInvoiceFolio;
    }

    public BigDecimal getTotalPaymentCredit() {
        return totalPaymentCredit;
    }

    public void setTotalPaymentCredit(BigDecimal totalPaymentCredit) {
        this.totalPaymentCredit = totalPaymentCredit;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    /**
     * Returns the stored list itself; e.g. getChilds().add(x) makes x part of this object without
     * a setter call.
     */
    public List<CloseCahsOutShowDTO> getChilds() {
        return childs;
    }

    public void setChilds(List<CloseCahsOutShowDTO> childs) {
        this.childs = childs;
    }

    public UUID getCashOut() {
        return cashOut;
    }

    public void setCashOut(UUID cashOut) {
        this.cashOut = cashOut;
    }
}
