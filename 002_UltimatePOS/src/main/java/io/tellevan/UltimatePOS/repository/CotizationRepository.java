/*
 * Spring Data paging repository for Cotization, with one enterprise-scoped lookup.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Cotization;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface CotizationRepository extends PagingAndSortingRepository<Cotization, UUID> {

    /**
     * "ForRead" is ignored by query derivation; this is a plain lookup without a lock, returning
     * null when absent.
     */
    Cotization getForReadByUuidAndEnterprise(UUID uuidCotization, Enterprise enterprise);
}
