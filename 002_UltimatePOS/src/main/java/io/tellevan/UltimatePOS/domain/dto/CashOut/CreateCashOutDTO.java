/*
 * Wraps one cash-out identifier held as a plain String, so setting it checks no UUID format.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

public class CreateCashOutDTO {

    private String cashOutId;

    public String getCashOutId() {
        return cashOutId;
    }

    public void setCashOutId(String cashOutId) {
        this.cashOutId = cashOutId;
    }
}
