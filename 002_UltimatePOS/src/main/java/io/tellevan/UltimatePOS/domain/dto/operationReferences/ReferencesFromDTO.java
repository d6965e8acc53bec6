/*
 * Holds one source reference string and a boolean validity flag; the flag defaults to false, and
 * isValid/setValid expose it as the bean property valid.
 */
package io.tellevan.UltimatePOS.domain.dto.operationReferences;

public class ReferencesFromDTO {
    private String referencesFrom;
    private boolean isValid;

    public String getReferencesFrom() {
        return referencesFrom;
    }

    public void setReferencesFrom(String referencesFrom) {
        this.referencesFrom = referencesFrom;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }
}
