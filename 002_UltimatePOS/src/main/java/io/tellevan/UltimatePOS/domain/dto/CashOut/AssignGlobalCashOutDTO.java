/*
 * Carries a pair of cash-out identifiers, one in partial and one in global, as a mutable bean that
 * implements SerializedEntity; both stay null until their setters run.
 */
package io.tellevan.UltimatePOS.domain.dto.CashOut;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.util.UUID;

public class AssignGlobalCashOutDTO implements SerializedEntity {

    private UUID partial;
    private UUID global;

    public UUID getPartial() {
        return partial;
    }

    public void setPartial(UUID partial) {
        this.partial = partial;
    }

    public UUID getGlobal() {
        return global;
    }

    public void setGlobal(UUID global) {
        this.global = global;
    }
}
