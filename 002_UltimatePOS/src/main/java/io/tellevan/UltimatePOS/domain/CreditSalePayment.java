/*
 * A credit-sale payment operation; its credit string is transient, so it travels only in memory
 * and JSON and never reaches the database.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class CreditSalePayment extends Operation {
    
    @Transient
    private String credit;

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }
}
