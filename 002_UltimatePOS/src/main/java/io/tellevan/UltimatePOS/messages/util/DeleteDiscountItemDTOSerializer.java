/*
 * Carries a request to delete discount items as two comma-joined lists of identifiers, one for
 * children and one for parents, and on receipt runs the deletions through DiscountItemService.
 * intermediateMessage joins each list with commas and deserializeMessage splits it back, so the
 * identifiers themselves must not contain commas. Saving returns whether the DTO reported that it
 * could be processed.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.discount.dto.DeleteDiscounItemDTO;
import io.tellevan.UltimatePOS.discount.service.DiscountItemService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteDiscountItemDTOSerializer extends BaseSerializer<DeleteDiscounItemDTO> implements DomainObjectSerializer<DeleteDiscounItemDTO>{
	
	
	Logger logger = LoggerFactory.getLogger(DeleteDiscountItemDTOSerializer.class);
	DiscountItemService discountItemService;
	
	@Autowired
	public void setDiscountItemService(DiscountItemService discountItemService) {
		this.discountItemService = discountItemService;
	}
	
	@Override
	public DeleteDiscounItemDTO deserializeMessage(Map<String, Object> deserializedMessage) {
		DeleteDiscounItemDTO deleteDiscounItemDTO = new DeleteDiscounItemDTO();
		String childsString = (String)deserializedMessage.get("childs");
		// The -1 limit keeps trailing empty entries, so "a,b," gives three elements. An empty
		// list, joined to "", comes back as one empty string. A missing key leaves the string
		// null, and split then throws NullPointerException.
		List<String> childs = Stream.of(childsString.split(",", -1)).collect(Collectors.toList());
		String parentsString = (String)deserializedMessage.get("parents");
		List<String> parents = Stream.of(parentsString.split(",", -1)).collect(Collectors.toList());
		
		deleteDiscounItemDTO.setChilds(childs);
		deleteDiscounItemDTO.setParents(parents);
		
		return deleteDiscounItemDTO;
	}

	@Override
	public Boolean saveDeserializedObject(DeleteDiscounItemDTO object) {
		// Both deletions run only when canBeProcessed is true; otherwise nothing is deleted, a
		// warning is logged and false is returned.
		if(object.canBeProcessed()) {
			// Children are deleted before parents.
			discountItemService.deleteDiscountItemByRelatedDiscount(object.getChildsUUID());
			discountItemService.deleteDiscountItemByRelatedDiscount(object.getPatertsUUID());
			return true;
		}else {
			logger.warn("lost message for not can be processed");
			return false;
		}


	}

	@Override
	public String getTypeName() {
		return DeleteDiscounItemDTO.class.getName();
	}

	@Override
	public Map<String, Object> intermediateMessage(DeleteDiscounItemDTO object, MessageAction messageAction, UUID uuid) {
		Map<String, Object> message = new HashMap<>();
		SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, getTypeName());
		
		// String.join throws NullPointerException if either list is null.
		String childs = String.join(",",object.getChilds());
		message.put("childs", childs);

		String parents = String.join(",",object.getParents());
		message.put("parents", parents);

		return message;
	}
}
