/*
 * Declares ProductionOrder creation, lookup, paged listing and validation, and extends
 * MessageForwardingService. Creation and validation take the owning Enterprise and return
 * String-keyed maps. get returns an Optional for a UUID, and listing filters through a
 * SearchMovementOperationDTO.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.ProductionOrder;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface ProductionOrderService extends MessageForwardingService {
    Map<String, Object> create(ProductionOrder dto, Enterprise enterprise, OriginOperation originOperation);

    Optional<ProductionOrder> get(UUID uuid);

    PagePos<Map<String, Object>> getAll(int page, int size, SearchMovementOperationDTO searchDTO, Enterprise enterprise);

    Map<String, Object> validateBody(ProductionOrder entity, Enterprise enterprise);
}
