/*
 * Carries a change to the deleted flag of an entity, identified by uuid and class name, and
 * applies it on receipt. deserializeMessage rebuilds the DTO and resolves the class name with
 * Class.forName. saveDeserializedObject picks the service that matches that class, and
 * updateDeleteState loads the entity, calls its setDelete through reflection and saves it back.
 * intermediateMessage writes the header keys itself instead of calling setDefaultsToMessage.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.service.DiscountService;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.dto.DeleteDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.ItemService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteSerializer extends BaseSerializer<DeleteDTO> implements DomainObjectSerializer<DeleteDTO> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeleteSerializer.class.getName());
	
	private DiscountService discountService;
	private ItemService itemService;
	private ClientService clientService;
	private ItemCategoryService itemCategoryService;
	
	@Autowired
	public void setDiscountService(DiscountService discountService) {
		this.discountService = discountService;
	}
	
	@Autowired
	public void setItemService(ItemService itemService) {
		this.itemService = itemService;
	}
	
	@Autowired
	public void setClientService(ClientService clientService) {
		this.clientService = clientService;
	}
	
	@Autowired
	public void setItemCategoryService(ItemCategoryService itemCategoryService) {
		this.itemCategoryService = itemCategoryService;
	}

	@Override
	public DeleteDTO deserializeMessage(Map<String, Object> deserializedMessage) {
		
		DeleteDTO deleteDTO = new DeleteDTO();
		
		deleteDTO.setUuid((String)deserializedMessage.get("uuid"));
		deleteDTO.setDelete((Boolean)deserializedMessage.get("delete"));
		// If the class cannot be loaded, the error is logged and the DTO is returned with no class
		// set.
		try {
			deleteDTO.setClas(Class.forName((String)deserializedMessage.get("class")));
		} catch (ClassNotFoundException e) {
			LOGGER.error("No se encuentra la clase" +(String)deserializedMessage.get("class"));
			e.printStackTrace();
		}
		
		return deleteDTO;
	}

	@Override
	public Boolean saveDeserializedObject(DeleteDTO object) {
		// Discount and Client match on the exact class or a direct subclass, because getSuperclass
		// looks only one level up. Item and ItemCategory match only the exact class. Any other
		// class is left untouched, yet true is still returned.
		if(object.getClas() == Discount.class || object.getClas().getSuperclass() == Discount.class) {
			updateDeleteState(discountService,object,Discount.class);
		}else if(object.getClas() == Client.class || object.getClas().getSuperclass() == Client.class) {
			updateDeleteState(clientService,object,Client.class);
		}else if(object.getClas() == Item.class) {
			updateDeleteState(itemService,object,Item.class);
		}else if (object.getClas() == ItemCategory.class) {
			updateDeleteState(itemCategoryService,object,ItemCategory.class);
		}

		return true;
	}
	
	/**
	 * Does nothing unless service.get returns a non-empty Optional. The setDelete(Boolean) lookup
	 * runs on the given class, which may be a superclass of the loaded entity. getMethod finds
	 * public methods, inherited ones included, so invoking it on a subclass instance works. A
	 * missing method or a failed invocation prints the stack trace and returns before the save, so
	 * the entity is not saved.
	 */
	public void updateDeleteState(CrudService service, DeleteDTO object, @SuppressWarnings("rawtypes") Class clas) {
		Object obj = service.get(object.getUuid());
		if(obj instanceof Optional) {
			if(!((Optional) obj).isPresent()) {
				return;
			}
		}else {
			return;
		}
		
		obj = ((Optional) obj).get();
		Method method;
		try {
			method = clas.getMethod("setDelete", Boolean.class);
		} catch (NoSuchMethodException | SecurityException e1) {
			e1.printStackTrace();
			return;
		}
		
		try {
			method.invoke(obj, object.getDelete());
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return;
		}
		
		// Saves the same instance that was changed in place.
		service.save(obj);
	}

	@Override
	public String getTypeName() {
		return DeleteDTO.class.getName();
	}

	@Override
	public Map<String, Object> intermediateMessage(DeleteDTO object, MessageAction messageAction, UUID uuid) {
		Map<String, Object> message = new HashMap<>();

		message.put("messageUUID", uuid.toString());
		message.put("type", getTypeName());
		message.put("messageAction",messageAction.name());
		message.put("uuid", object.getUuid());
		message.put("delete", object.getDelete());
		message.put("class",object.getClas().getName());

		return message;
	}

}
