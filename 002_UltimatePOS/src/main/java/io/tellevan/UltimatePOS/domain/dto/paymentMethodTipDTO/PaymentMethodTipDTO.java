/*
 * Serializable holder for a tip owed to a waiter, keyed by waiter and operation UUIDs, with the
 * waiter's name, a BigDecimal amount and a due date. Fields are plain getter/setter pairs with no
 * validation, and each stays null until its setter runs.
 */
package io.tellevan.UltimatePOS.domain.dto.paymentMethodTipDTO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

public class PaymentMethodTipDTO implements Serializable {


    /**
     * Fixed so Java serialization keeps reading earlier serialized instances while the fields stay
     * compatible; a runtime-computed value would change with any class edit.
     */
    private static final long serialVersionUID = 5648129567101604747L;



    private UUID waiterUUID;

    private UUID operationUUID;

    private String waiterName;

    private BigDecimal amount;

    private LocalDateTime dueDate;


    public PaymentMethodTipDTO() {}




    public UUID getWaiterUUID() {
        return waiterUUID;
    }


    public BigDecimal getAmount() {
        return amount;
    }

    public LocalDateTime getDueDate() {
        return dueDate;
    }



    public void setWaiterUUID(UUID waiterUUID) {
        this.waiterUUID = waiterUUID;
    }



    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }


    public void setDueDate(LocalDateTime dueDate) {
        this.dueDate = dueDate;
    }

    public String getWaiterName() {
        return waiterName;
    }

    public void setWaiterName(String waiterName) {
        this.waiterName = waiterName;
    }

    





    public UUID getOperationUUID() {
        return operationUUID;
    }

    public void setOperationUUID(UUID operationUUID) {
        this.operationUUID = operationUUID;
    }
}
