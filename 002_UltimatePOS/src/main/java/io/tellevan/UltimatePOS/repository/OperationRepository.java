/*
 * Spring Data paging repository for Operation, queried by owner or folio.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface OperationRepository extends PagingAndSortingRepository<Operation, UUID> {
    /**
     * The folio string is matched within one owner, so equal folios of different owners do not
     * collide.
     */
    Optional<Operation> findByFolioAndOwner(String folio, User owner);
    Iterable<Operation> findByOwner(User owner);
}
