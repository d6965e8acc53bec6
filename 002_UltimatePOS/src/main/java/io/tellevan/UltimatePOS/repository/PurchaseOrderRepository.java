/*
 * Spring Data repository that, despite its name, stores TransferOrder entities.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.TransferOrder;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface PurchaseOrderRepository extends PagingAndSortingRepository<TransferOrder, UUID> {

    /**
     * Folio is matched as a substring and status exactly; more than one match makes this
     * single-result lookup throw.
     */
    TransferOrder findByFolioContainingAndStatus(String folio, OperationStatus status);
}
