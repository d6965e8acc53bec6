/*
 * Declares the batch stock service, with CRUD over Batch keyed by String and message forwarding.
 * It moves stock through batches for operations, buy and transfer orders, waste, returns,
 * rollbacks and stock valuation. Processing methods take a BackendMessage, an Operation or loose
 * identifiers, and many return the BatchMovementDetail rows involved. Their throws clauses name
 * NonExistingWarehouse, NotEnoughStockException, OperationAlreadyProcessedException or
 * ErrorExceptionRollback, so callers catch or propagate those. Several existence and update checks
 * return a boxed Boolean, which a caller that unboxes it needs to be non-null.
 */
package io.tellevan.UltimatePOS.stock.service;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.Waste;
import io.tellevan.UltimatePOS.domain.dto.ReturnDTO;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NotEnoughStockException;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.stock.dto.BatchInfoState;
import io.tellevan.UltimatePOS.stock.dto.StockDTO;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;

public interface BatchService extends CrudService<Batch, String>, MessageForwardingService {

    /**
     * The Optional result lets callers handle the case of no batch found; params carries Boolean
     * flags whose keys this interface does not fix.
     */
    Optional<Batch> findCurrentBatch(UUID uuid, String placeUuid, Map<String, Boolean> params);

    BigDecimal findCurrentStock(String warehouseUuid, String itemUuid) throws NonExistingWarehouse;

    BatchMovementDetail findBuyDetailBatch(Batch oldBatch);

    /**
     * The argument order is warehouse, item, quantity, place, cost, type, and then the operation
     * as a UUID.
     */
    List<BatchMovementDetail> processItem(String warehouseUuid, String itemUuid, BigDecimal quantity, String placeUuid, BigDecimal cost, BatchMovementType type, UUID operationUuid) throws OperationAlreadyProcessedException, NotEnoughStockException, NonExistingWarehouse;

    /**
     * The argument order differs from processItem: place comes before quantity, the operation is a
     * String rather than a UUID, and a movement date and a StockValuationResult are added.
     * Failures are declared only as ErrorExceptionRollback.
     */
    List<BatchMovementDetail> processItemStockValuation(String warehouseUuid, String itemUuid, String placeUuid, BigDecimal quantity, String operationUuid, BatchMovementType type, LocalDateTime movementDate, BigDecimal cost, StockValuationResult idm) throws ErrorExceptionRollback;

    void garantAdjustmentBatchesForOperation(BackendMessage message) throws NonExistingWarehouse;

    /**
     * This forward path takes a BackendMessage, while the rollback counterparts below take the
     * Operation itself.
     */
    void processOperation(BackendMessage message) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse;

    void processOperationRollback(Operation operation) throws ErrorExceptionRollback;

    void cancelOperationRollback(Operation operation) throws ErrorExceptionRollback;

    /**
     * Takes a Warehouse object rather than a warehouse identifier, and declares only
     * ErrorExceptionRollback.
     */
    List<BatchMovementDetail> processItemRollback(Warehouse warehouseOrigin, String itemUuid, BigDecimal quantity, String placeUuid, BigDecimal cost, BatchMovementType type, UUID operationUuid) throws ErrorExceptionRollback;

    /**
     * Unlike processOperation, this does not declare NonExistingWarehouse.
     */
    void cancelOperation(BackendMessage message) throws NotEnoughStockException, OperationAlreadyProcessedException;

    Page<StockDTO> findByPlaceAndItemDTO(String warehouseUuid, String placeUuid, Integer page, Integer size) throws NonExistingWarehouse;

    void processWaste(Waste waste);

    Boolean theresExistenceWithApartedItems(String place, String item, BigDecimal quantity) throws NonExistingWarehouse;

    /**
     * Takes a Warehouse, the whole Operation and a UUID place, where processItem takes String
     * identifiers. It does not declare NotEnoughStockException.
     */
    List<BatchMovementDetail> proccesItemWithoutMessages(Warehouse warehouseOrigin, String itemUuid, BigDecimal quantity, Operation messageData, BigDecimal cost, BatchMovementType batchMovementType, UUID placeUuid) throws OperationAlreadyProcessedException, NonExistingWarehouse;

    BigDecimal getAvailability(UUID uuid, UUID placeUuid) throws NonExistingWarehouse;

    BigDecimal getAvailabilityByPresentation(UUID uuid, UUID placeUuid) throws NonExistingWarehouse;

    Batch getHidrated(UUID itemUuid);

    Boolean returnItemWasted(ReturnDTO returnDTO, UUID uuid);

    Boolean returnItemStock(ReturnDTO returnDTO);

    void addBatchFromBuyOrder(OperationItem oi, BuyOrder buyOrder, Warehouse warehouse);

    void addBatchFromTransferOrder(OperationItem oi,  TransferOrder transferOrder, Warehouse warehouse, BigDecimal quantity);

    void proccessOperationOnStock(Operation operation, List<OperationItem> operationItems) throws NonExistingWarehouse;

    void dispatchStockByMapOfItems(Operation operation, Map<String, List<Map<String, Map<String, Object>>>> sent) throws NonExistingWarehouse;

    void cancelStock(UUID uuid);

    void validateExistence(Warehouse warehouseFrom, String item, BigDecimal quantity) throws NotEnoughStockException;

    /**
     * The three theresExistence overloads are chosen by argument types. A single OperationItem
     * with a Register yields a Boolean, while a list with either a Register or a Warehouse yields
     * a Map<String, Object>.
     */
    Boolean theresExistence(OperationItem operationItem, Register register) throws NonExistingWarehouse;

    Map<String, Object> theresExistence(List<OperationItem> operationItems, Register register) throws NonExistingWarehouse;

    void produceElaboratedSupplies(Operation messageData) throws OperationAlreadyProcessedException, NonExistingWarehouse;

    Map<String, Object> theresExistence(List<OperationItem> operationItems, Warehouse warehouse) throws NonExistingWarehouse;

    void dispatchInternalTransfer(TransferOrder transferOrder) throws OperationAlreadyProcessedException, NonExistingWarehouse;

    void dispatchSupplies(Operation transferOrder) throws OperationAlreadyProcessedException, NonExistingWarehouse;

    /**
     * Has the same shape as the list-and-Warehouse theresExistence overload, under a separate
     * name.
     */
    Map<String, Object> theresExistenceWithoutReserved(List<OperationItem> operationItems, Warehouse warehouse) throws NonExistingWarehouse;

    void processBuyOrderRollback(BuyOrder buyOrderUuid) throws ErrorExceptionRollback;

    Warehouse findWarehouseForOperation(Operation operation);

    Boolean updateAverageCost(UUID placeUuid, UUID itemUuid, BigDecimal cost, Place place);

    /**
     * Takes the day span as a BigDecimal and returns a primitive int.
     */
    int updateAvgBatches(List<UUID> itemUuidsWithNegativeAvg, BigDecimal days);

    List<BatchInfoState> negativeBatchAdjust(Warehouse warehouse, List<UUID> itemUuids);

    /**
     * Takes no place or operation identifier, unlike processItem.
     */
    List<BatchMovementDetail> fitAdjustmentBatch(Warehouse warehouseOrigin, String itemUuid, BigDecimal quantity, BigDecimal cost, BatchMovementType type) throws OperationAlreadyProcessedException;

    /**
     * Returns a primitive boolean, so unlike the Boolean results elsewhere it can never be null.
     */
    boolean adjustNegativeBatch(Warehouse warehouse, List<UUID> messageData) throws OperationAlreadyProcessedException;

    void cancelStockOnAverageCostAndUsedBatch(UUID uuid);

    void replaceOperationItemThatAffectStock(OperationItem operationItem, OperationItem newOperationItem);

}
