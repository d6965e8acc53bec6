/*
 * Declares saving and lookup of OperationReferences tied to an Operation. It also offers a status
 * update keyed by a referencesTo UUID that returns an int, and a lookup over a list of UUIDs.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationReferences;

import java.util.List;
import java.util.UUID;

public interface OperationReferencesService{

    void saveOperationReferences(Operation operation, OperationReferences ical);

    List<OperationReferences> getReferencesFrom (Operation operation);

    int updateReferencesStatusByReferencesTo(UUID referencesTo, boolean state);

    void save(OperationReferences ical);

    List<OperationReferences> isOkCreditSalePaymentById(List<UUID> ical);
}
