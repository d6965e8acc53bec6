/*
 * Declares the service for batch movement details. It offers CRUD keyed by String, message
 * forwarding, and lookups by operation, movement type and item, including a map of last buy costs
 * keyed by String.
 */
package io.tellevan.UltimatePOS.stock.service;

import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface BatchMovementDetailService extends CrudService<BatchMovementDetail, String>, MessageForwardingService {

    List<BatchMovementDetail> getDetailsFromOperationAndType(UUID itemUuid, BatchMovementType movementType);

    List<BatchMovementDetail> getDetailsFromOperation(UUID operationUuid);

    Map<String, BigDecimal> getLastCostFromBuyByItem(UUID auctionUuid);


    BatchMovementDetail getHidrated(UUID batchDetailUuid);

    Boolean batchesHasMovements(UUID uuid);

    /**
     * Unlike the other lookups here, this one takes String identifiers rather than UUIDs, and it
     * returns one detail rather than a list.
     */
    BatchMovementDetail getByOperationAndItem(String operationUuid, String itemUuid);

}
