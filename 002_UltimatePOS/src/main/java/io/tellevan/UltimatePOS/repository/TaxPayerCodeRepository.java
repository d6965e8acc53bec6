/*
 * Spring Data repository for TaxPayerCode entities keyed by UUID, offering an owner-scoped
 * existence check and a lookup by code.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface TaxPayerCodeRepository extends PagingAndSortingRepository<TaxPayerCode, UUID> {


    boolean existsByCodeAndOwner(String taxPayerCode, User user);

    /**
     * Matches on code alone, without the owner condition used by the existence check.
     */
    TaxPayerCode getByCode(String taxPayerCode);
}
