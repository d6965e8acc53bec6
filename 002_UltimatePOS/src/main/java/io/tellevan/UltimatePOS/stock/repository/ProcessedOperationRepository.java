/*
 * Spring Data repository for ProcessedOperation keyed by UUID; findByOperationUuid returns an
 * empty Optional when no row holds that operation id.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.stock.domain.ProcessedOperation;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ProcessedOperationRepository extends PagingAndSortingRepository<ProcessedOperation, UUID> {

  Optional<ProcessedOperation> findByOperationUuid(String uuid);
  
}
