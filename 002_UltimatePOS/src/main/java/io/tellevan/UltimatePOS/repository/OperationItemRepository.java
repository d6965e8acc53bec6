/*
 * Spring Data paging repository for OperationItem, always scoped to an Operation.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface OperationItemRepository extends PagingAndSortingRepository<OperationItem, UUID> {

    /**
     * Finds the operation's line for a presentation, or null when absent.
     */
    public OperationItem getByOperationAndPresentation(Operation operation, Presentation presentation);

    /**
     * Returns null when the uuid does not belong to that operation.
     */
    OperationItem getByUuidAndOperation(UUID uuid, Operation operation);
}
