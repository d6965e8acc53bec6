/*
 * Spring Data repository for Account entities keyed by UUID, adding three derived finders.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.user.domain.User;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface AccountRepository extends PagingAndSortingRepository<Account, UUID>{

  /**
   * Matches the nested audit.createdOn between openOn and closeOn, both ends inclusive, together
   * with an equal owner.
   */
  public Iterable<Account> findAllByAudit_CreatedOnBetweenAndOwner(LocalDateTime openOn, LocalDateTime closeOn, User owner);

  public List<Account> findByDinningTableUuid(UUID diningTableId);

  public Iterable<Account> findByDinningTableUuidAndStatus(UUID fromString, OperationStatus open);
  
}
