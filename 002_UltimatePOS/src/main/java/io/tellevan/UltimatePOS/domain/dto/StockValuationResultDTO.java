/*
 * Mutable bean that holds one item's stock valuation result: identifiers, a description, a
 * valuation type and six BigDecimal amounts. Unlike the cash-out DTOs, every amount starts at
 * BigDecimal.ZERO, so sums over fresh instances need no null checks. toString prints every field
 * on one line.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;
import java.util.UUID;

public class StockValuationResultDTO {
    private UUID resultUuid;
    private UUID item;
    private String itemDescription;
    /**
     * Amount fields start at BigDecimal.ZERO, but their setters accept null and replace the
     * default; e.g. after setExtra(null), getExtra() returns null.
     */
    private BigDecimal totalDetail = BigDecimal.ZERO;
    private BigDecimal totalValuation = BigDecimal.ZERO;
    private BigDecimal extra = BigDecimal.ZERO;
    private String valuationType;
    private BigDecimal physicalAmount = BigDecimal.ZERO;
    private BigDecimal theoreticalAmount = BigDecimal.ZERO;
    /**
     * Has a getter but no setter, and within this class only this initializer assigns it.
     */
    private BigDecimal variance = BigDecimal.ZERO;

    public UUID getResultUuid() {
        return resultUuid;
    }

    public void setResultUuid(UUID resultUuid) {
        this.resultUuid = resultUuid;
    }

    public UUID getItem() {
        return item;
    }

    public void setItem(UUID item) {
        this.item = item;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public BigDecimal getTotalDetail() {
        return totalDetail;
    }

    public void setTotalDetail(BigDecimal totalDetail) {
        this.totalDetail = totalDetail;
    }

    public BigDecimal getTotalValuation() {
        return totalValuation;
    }

    public void setTotalValuation(BigDecimal totalValuation) {
        this.totalValuation = totalValuation;
    }

    public BigDecimal getExtra() {
        return extra;
    }

    public void setExtra(BigDecimal extra) {
        this.extra = extra;
    }

    public String getValuationType() {
        return valuationType;
    }

    public void setValuationType(String valuationType) {
        this.valuationType = valuationType;
    }

    public BigDecimal getPhysicalAmount() {
        return physicalAmount;
    }

    public void setPhysicalAmount(BigDecimal physicalAmount) {
        this.physicalAmount = physicalAmount;
    }

    public BigDecimal getTheoreticalAmount() {
        return theoreticalAmount;
    }

    public void setTheoreticalAmount(BigDecimal theoreticalAmount) {
        this.theoreticalAmount = theoreticalAmount;
    }

    public BigDecimal getVariance() {
        return variance;
    }

    /**
     * Joins all ten fields in declaration order by string concatenation, so unset references print
     * as "null". BigDecimal values use their own toString, which can switch to exponent form, e.g.
     * 1E+3.
     */
    @Override
    public String toString() {
        return "Result_uuid: " + resultUuid + ", item: " + item + ", itemDescription: " + itemDescription + ", totalDetail: " + totalDetail + ", totalValuation: " + totalValuation + ", extra: " + extra + ", valuationType: " + valuationType + ", physicalAmount: " + physicalAmount + ", theoreticalAmount: " + theoreticalAmount + ", variance: " + variance;
    }
}
