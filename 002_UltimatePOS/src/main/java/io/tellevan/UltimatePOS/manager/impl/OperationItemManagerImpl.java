/*
 * Turns a CreateOperationItemDTO into a new OperationItem. The DTO's item UUID selects a
 * Presentation, which supplies the unit code, description and unit price. The DTO supplies the
 * quantity, sale mode, command, meal time, waiter and sequence. Taxes and the amount are computed
 * last, from the item's own methods.
 */
package io.tellevan.UltimatePOS.manager.impl;

import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.manager.OperationItemManager;
import io.tellevan.UltimatePOS.manager.dto.CreateOperationItemDTO;
import io.tellevan.UltimatePOS.service.PresentationService;

import java.time.LocalDateTime;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperationItemManagerImpl implements OperationItemManager {

	private PresentationService presentationService;

	@Autowired
	public void setPresentationService(PresentationService presentationService) {
		this.presentationService = presentationService;
	}

	@Override
	public OperationItem createOperationItem(CreateOperationItemDTO data) {
		// A missing presentation fails with NullPointerException at the measure-unit check below.
		Presentation pres = presentationService.getPresentationByUuuid(data.getItem());
		OperationItem operationItem = new OperationItem();

		operationItem.setUuid(UUID.randomUUID());
		operationItem.setPresentation(pres);
		operationItem.setQuantity(data.getQuantity());
		// The real quantity starts out equal to the requested quantity.
		operationItem.setRealQuantity(data.getQuantity());
		// A presentation without a measure unit leaves the unit code null.
		operationItem.setUnit(pres.getMeasureUnit() != null ? pres.getMeasureUnit().getCode() : null);

		operationItem.setDescription(pres.getItem().getDescription());
		operationItem.setUnitPrice(pres.getUnitPrice());
		operationItem.setRequestedTime(LocalDateTime.now());
		operationItem.setPrice(true); // whether the price is shown

		operationItem.setWaySale(data.getWaySale());

		operationItem.setVisible(true);
		operationItem.setCommand(data.getCommand());
		operationItem.setMealTime(data.getMealTime());
		operationItem.setRelatedWaiter(data.getWaiter());
		operationItem.setWaiterName(data.getWaiterName());
		
		operationItem.setSequence(data.getSequense());

		// calculateTaxes runs before calculateTotal, and both run only after every price and
		// quantity field above is filled.
		operationItem.calculateTaxes();
		operationItem.setAmount(operationItem.calculateTotal());

		return operationItem;
	}

}
