/*
 * Spring Data repository over Batch entities keyed by UUID, used to list, locate and total stock
 * per warehouse and item. Derived finders select batches by warehouse, uuid or item. The @Query
 * methods work on non-EMPTY batches when picking a current batch or totalling stock, while the
 * reserved-aware total and the DTO projection include every status.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.dto.StockDTO;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface StockRepository extends PagingAndSortingRepository<Batch, UUID>  {
  Iterable<Batch> findAllByWarehouse (Warehouse warehouse, Sort sort);
  Iterable<Batch> findAllByWarehouse (Warehouse warehouse);
  
  Optional<Batch> findByUuidAndWarehouse (String uuid, Warehouse warehouse);
  
  Page<Batch> findAllByWarehouseAndItem (Warehouse warehouse, String productUuid, Pageable pg);
  
  Optional<Batch> findByUuidAndWarehouseAndItem (String uuid, Warehouse warehouse, 
      String productUuid);
  
  /**
   * Oldest reception first among non-EMPTY batches, so a page of size one returns the oldest batch
   * still holding stock.
   */
  @Query("from Batch s"
      + " where s.item = :item and s.warehouse=:warehouse"
      + " and s.status <> 'EMPTY'"
      + " order by s.receptionDate asc")
  Page<Batch> findCurrentBatch(@Param("warehouse") Warehouse warehouse,
      @Param("item") String item,
      Pageable pg);
  
  /**
   * Sums batchSize minus saledItems over non-EMPTY batches, leaving out wasted and aparted items.
   * Batches of 10/4 and 5/0 give 6 + 5 = 11. When no batch matches, SUM yields null and the
   * Optional comes back empty.
   */
  @Query("select sum(s.batchSize - s.saledItems )"
      + "from Batch s where s.item = :item"
      + " and s.warehouse=:warehouse"
      + " and s.status <> 'EMPTY'")
  Optional<BigDecimal> getCurrentStock (@Param("warehouse") Warehouse warehouse, @Param("item") String item);
  
  /**
   * Also subtracts apartedItems and, unlike getCurrentStock, does not exclude EMPTY batches. A
   * batch of 10 with 4 sold and 2 aparted contributes 4.
   */
  @Query("select sum(s.batchSize - s.saledItems - s.apartedItems)"
      + " from Batch s where s.item = :item"
      + " and s.warehouse=:warehouse")
  Optional<BigDecimal> getCurrentStockWithApartedItem (@Param("warehouse") Warehouse warehouse, @Param("item") String item);
  
  /**
   * Builds StockDTO rows directly, with select arguments in the StockDTO constructor order, and
   * covers batches of every status.
   */
  @Query(" select new io.tellevan.UltimatePOS.stock.dto.StockDTO(s.uuid, s.batchNumber, s.batchSize, s.saledItems, s.wastedItems, s.receptionDate, s.status) "
      + " from Batch s "
      + " where s.item = :item "
      + "    and s.warehouse = :warehouse "
      )
  Page<StockDTO> findByWarehouseAndItem (
      @Param("warehouse") Warehouse warehouse,
      @Param("item") String item,  
      Pageable pg);

}
