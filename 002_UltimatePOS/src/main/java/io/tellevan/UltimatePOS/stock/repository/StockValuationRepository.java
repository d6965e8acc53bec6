/*
 * Spring Data repository giving CRUD, paging and sorting for StockValuation entities keyed by
 * UUID, with no custom queries.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.stock.domain.StockValuation;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface StockValuationRepository extends PagingAndSortingRepository<StockValuation, UUID>{

}
