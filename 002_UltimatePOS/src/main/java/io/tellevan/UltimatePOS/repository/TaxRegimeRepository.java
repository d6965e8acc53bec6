/*
 * Spring Data repository for TaxRegime entities keyed by UUID, with only inherited methods and no
 * owner scoping.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.sat.domain.TaxRegime;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface TaxRegimeRepository extends PagingAndSortingRepository<TaxRegime, UUID> {


}
