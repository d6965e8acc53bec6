/*
 * Pairs a payment amount with a satCode string; both start null, and the class has no other logic.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;

public class PaymentMethodDTO {
    private BigDecimal amount;
    private String satCode;

    public String getSatCode() {
        return satCode;
    }

    public void setSatCode(String satCode) {
        this.satCode = satCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
