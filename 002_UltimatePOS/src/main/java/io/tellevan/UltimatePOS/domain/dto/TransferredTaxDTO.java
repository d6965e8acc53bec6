/*
 * Mutable bean for one tax line: an operation identifier, a tax type, and base, rate and tax
 * amounts. Nothing here derives taxes from base and rate; each value is stored as given and starts
 * null.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;

public class TransferredTaxDTO {
    /**
     * Kept as a String, not a UUID, so no identifier format is enforced.
     */
    private String operationuuid;
    private BigDecimal taxes;
    private BigDecimal rate;
    private String taxtype;
    private BigDecimal base;

    public String getOperationuuid() {
        return operationuuid;
    }

    public void setOperationuuid(String operationuuid) {
        this.operationuuid = operationuuid;
    }

    public BigDecimal getTaxes() {
        return taxes;
    }

    public void setTaxes(BigDecimal taxes) {
        this.taxes = taxes;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
    }
}
