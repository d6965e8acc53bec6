/*
 * Declares the lifecycle of internal transfer orders within an enterprise: body validation,
 * creation with an OriginOperation, update by UUID, cancellation with query parameters,
 * processing, and receipt checked against a warehouse. Results come back as maps rather than
 * entities, and listing filters by status and search criteria into a page of maps. It extends
 * MessageForwardingService instead of the generic CRUD contract.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.UUID;

public interface InternalTransferOrderService extends MessageForwardingService{
    public TransferOrder getForReadByUuidAndEnterprise(UUID internalOrderUuid, Enterprise fromRequest);
    public TransferOrder getForUpdateByUuid(UUID internalOrderUuid, Enterprise fromRequest);
    /**
     * Takes the received Operation and the Warehouse it is validated against.
     */
    public Map<String, Object> receiveTransferOrder(Operation receivedOperation, Enterprise enterprise, Warehouse toValidateBy);
    public Map<String, Object> validateBody(TransferOrder transferOrderRequest, Enterprise fromRequest);
    public Map<String, Object> update(UUID transferOrderUuid, TransferOrder transferOrder, Enterprise enterprise);
    public Map<String, Object> create(TransferOrder internalOrder, Enterprise enterprise, OriginOperation origin);
    public Map<String, Object> cancel(UUID uuidInternalOrder, Map<String, Object> queryParams, Enterprise fromToken);
    /**
     * Processing declares OperationAlreadyProcessedException and NonExistingWarehouse, which every
     * caller must catch or declare.
     */
    public Map<String, Object> process(TransferOrder transferOrder, Enterprise activeEnterprise,
            OriginOperation pos) throws OperationAlreadyProcessedException, NonExistingWarehouse;
    public PagePos<Map<String, Object>> getAll(String status, SearchMovementOperationDTO searchDTO);
}
