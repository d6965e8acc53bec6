/*
 * Extends MessageForwardingService with one paged listing that takes a
 * SearchFilterMovementOperationDTO and an Enterprise. Its rows come back as string-keyed maps
 * rather than typed entities.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.dto.SearchFilterMovementOperationDTO;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;

public interface RequestOrderService extends MessageForwardingService {
  
  PagePos<Map<String, Object>> getAll(SearchFilterMovementOperationDTO searchFilterRequestOrderDTO, Enterprise enterprise);
}
