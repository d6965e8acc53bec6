/*
 * Smaller totals-only bean with five BigDecimal sums and no lists. Nothing here computes or checks
 * the totals, and all five stay null until assigned. Only three can be set through the
 * constructor.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import java.math.BigDecimal;

public class GlobalCashOutTotalDTO {
    private BigDecimal totalSale;
    private BigDecimal totalMissing;
    private BigDecimal totalSurplus;
    private BigDecimal totalDeposit;
    private BigDecimal totalWithdrawal;

    /**
     * Leaves all five totals null.
     */
    public GlobalCashOutTotalDTO(){
    }

    /**
     * Fills sale, missing and surplus only, so deposit and withdrawal remain null until their
     * setters run.
     */
    public GlobalCashOutTotalDTO(BigDecimal totalSale, BigDecimal totalMissing, BigDecimal totalSurplus) {
        this.totalSale = totalSale;
        this.totalMissing = totalMissing;
        this.totalSurplus = totalSurplus;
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
}
