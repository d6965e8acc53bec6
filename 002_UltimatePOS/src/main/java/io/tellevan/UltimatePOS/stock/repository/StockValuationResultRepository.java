/*
 * Spring Data repository giving CRUD, paging and sorting for StockValuationResult entities keyed
 * by UUID, with no custom queries.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface StockValuationResultRepository extends PagingAndSortingRepository<StockValuationResult, UUID>{

}
