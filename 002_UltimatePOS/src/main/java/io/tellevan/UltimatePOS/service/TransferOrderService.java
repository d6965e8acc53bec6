/*
 * Declares the TransferOrder contract, scoped by Enterprise. It has separate read and update
 * lookups by UUID, creation and update, receiving against an origin Warehouse, and a paged
 * listing. It extends MessageForwardingService, and its action methods report results as
 * string-keyed maps.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.UUID;

public interface TransferOrderService extends MessageForwardingService {

  public TransferOrder getForReadByUuidAndEnterprise(UUID uuid, Enterprise ent);

  public TransferOrder getForUpdateByUuid(UUID uuid, Enterprise ent);

  /**
   * Takes the general Operation type rather than a TransferOrder.
   */
  public Map<String, Object> receiveTransferOrder(Operation operation, Enterprise enterprise, Warehouse originWarehouse);

  public Map<String, Object> update(TransferOrder to, Enterprise ent);

  public Map<String, Object> create(TransferOrder to, Enterprise ent, OriginOperation transferOrder);


  /**
   * Filters by operationType text plus the search DTO. Unlike every other method here, it takes no
   * Enterprise.
   */
  PagePos<Map<?, ?>> getAllTransfers(String operationType, SearchMovementOperationDTO searchFilterOuterTransferDTO);
}
