/*
 * Carries one target reference, referencesTo, with the list of ReferencesFromDTO entries pointing
 * at it, each with its own validity flag. The setter keeps the list it is given, so later changes
 * by the caller show through, and the list stays null until set.
 */
package io.tellevan.UltimatePOS.domain.dto.operationReferences;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.util.List;

public class OperationReferencesDTO implements SerializedEntity {
    private String referencesTo;
    private List<ReferencesFromDTO> referencesFrom;

    public String getReferencesTo() {
        return referencesTo;
    }

    public void setReferencesTo(String referencesTo) {
        this.referencesTo = referencesTo;
    }

    public List<ReferencesFromDTO> getReferencesFrom() {
        return referencesFrom;
    }

    public void setReferencesFrom(List<ReferencesFromDTO> referencesFrom) {
        this.referencesFrom = referencesFrom;
    }
}
