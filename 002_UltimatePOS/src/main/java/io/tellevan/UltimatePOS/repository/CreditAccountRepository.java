/*
 * Spring Data repository for CreditAccount entities keyed by UUID, with paging and sorting.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.CreditAccount;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface CreditAccountRepository extends PagingAndSortingRepository<CreditAccount, UUID> {

}
