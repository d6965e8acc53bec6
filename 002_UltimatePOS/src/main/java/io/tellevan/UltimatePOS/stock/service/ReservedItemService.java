/*
 * Declares the service for reserved item quantities keyed by UUID, built on MessageSupportService.
 * It re-declares save and delete with concrete types. It adds lookups by item and warehouse, bulk
 * adding and subtracting for lists of operation items tied to an operation, and two
 * addToReservedItem overloads.
 */
package io.tellevan.UltimatePOS.stock.service;

import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public interface ReservedItemService extends MessageSupportService<ReservedItem, UUID> {


    /**
     * The save and delete overrides fix the generic types to ReservedItem and UUID.
     */
    @Override
    public ReservedItem save(ReservedItem reservedItem);

    @Override
    public void delete(UUID reservedItemUuid);

    public ReservedItem update(ReservedItem reservedItem);

    public ReservedItem findByItemAndWarehouse(UUID itemUuid, UUID warehouseUuid);

    public BigDecimal getReservedByWarehouse(UUID itemUuid, UUID warehouseUuid);


    public ReservedItem createReservedItem(UUID itemUuid, UUID warehouseUuid);

    /**
     * The three bulk methods over operation item lists declare NonExistingWarehouse, so callers
     * catch or propagate it.
     */
    public void addReservedItems(List<OperationItem> operationItems, UUID operationUuid) throws NonExistingWarehouse;

    public void addReservedProductItems(List<OperationItem> operationItems, UUID operationUuid) throws NonExistingWarehouse;

    public void substractReservedItems(List<OperationItem> operationItems, UUID operationUuid) throws NonExistingWarehouse;

    /**
     * The two overloads differ only in the last argument, an AverageCost or a plain BigDecimal,
     * and the static type of that argument selects which one runs.
     */
    public ReservedItem addToReservedItem(UUID itemUuid, UUID warehouseUuid, BigDecimal subtractOrIncrement, AverageCost batchPrice);

    ReservedItem addToReservedItem(UUID itemUuid, UUID warehouseUuid, BigDecimal subtractOrIncrement, BigDecimal cost);

    public BigDecimal countActualExistence(UUID placeUuid, UUID warehouseUuid);

    BigDecimal valueToSubstract(BigDecimal quantity);


    BigDecimal getExistenceByPlace(UUID itemUuid, UUID uuid);

}
