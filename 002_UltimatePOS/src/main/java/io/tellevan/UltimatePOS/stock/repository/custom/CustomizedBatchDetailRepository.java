/*
 * Declares the single custom query that CustomizedBatchDetailRepositoryImpl implements, returning
 * batch movement details for an operation and supply pair.
 */
package io.tellevan.UltimatePOS.stock.repository.custom;

import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;

import java.util.List;

public interface CustomizedBatchDetailRepository {
    List<BatchMovementDetail> getMovementsFromSupplyToReturn(String operationUuid, String supplyUuid);
}
