/*
 * Spring Data repository for BatchMovementDetail rows keyed by UUID, with JPQL queries that read
 * the movements of one operation. Two of them list movements in date order; the other two total
 * the debit or credit an operation put on a batch.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.repository.custom.CustomizedBatchDetailRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

/**
 * Also extends CustomizedBatchDetailRepository, so any methods it defines are exposed through this
 * same bean.
 */
public interface BatchMovementDetailRepository extends PagingAndSortingRepository<BatchMovementDetail, UUID>,
    CustomizedBatchDetailRepository {

  /**
   * Returns every movement type for the operation, oldest first.
   */
  @Query("from BatchMovementDetail bM where bM.operationUuid = :opId order by movementDate asc")
  public List<BatchMovementDetail> getMovementFromDetail(@Param("opId") String operationId);

  /**
   * Returns only the given movement type, newest first, so index 0 is the latest movement of that
   * type.
   */
  @Query("from BatchMovementDetail bM where bM.operationUuid = :opId and "
      + " movementType= :type order by movementDate desc")
  public List<BatchMovementDetail> getMovementFromDetailFromNewest(@Param("opId") String operationId,
      @Param("type") BatchMovementType movementType);

  /**
   * SUM over no matching rows yields null rather than zero, so callers must handle a null total.
   */
  @Query(
      "select sum(bM.debit) from BatchMovementDetail as bM where bM.batch = :batch and bM.operationUuid = :operationUuid")
  public BigDecimal sumAllDebitFromAnOperation(Batch batch, String operationUuid);

  /**
   * Mirrors the debit sum on the credit column and likewise returns null when the batch has no
   * movements for that operation.
   */
  @Query(
      "select sum(bM.credit) from BatchMovementDetail as bM where bM.batch = :batch and bM.operationUuid = :operationUuid")
  public BigDecimal sumAllCreditFromAnOperation(Batch batch, String operationUuid);
}
