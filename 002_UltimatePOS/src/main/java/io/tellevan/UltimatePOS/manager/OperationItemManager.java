/*
 * Builds one operation item from the request data carried in a CreateOperationItemDTO.
 */
package io.tellevan.UltimatePOS.manager;

import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.manager.dto.CreateOperationItemDTO;

public interface OperationItemManager {

	public OperationItem createOperationItem(CreateOperationItemDTO createOperationItemDTO);
	
}
