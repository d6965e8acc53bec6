/*
 * Converts a DiscountItem to and from a flat map of message fields and stores the decoded result.
 * intermediateMessage writes scalar fields directly, enum fields by name, and each linked entity
 * (operation, operation item, discount, place, parent item) through addIdFromObject.
 * deserializeMessage reads those keys back, resolving each link through softHydrateObject with the
 * matching service, and saveDeserializedObject persists the rebuilt item. The keys written on one
 * side must match the keys read on the other, so a renamed key has to change in both methods. The
 * injected services are used only while decoding and saving.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplyTo;
import io.tellevan.UltimatePOS.discount.domain.DiscountGenerated;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.discount.domain.DiscountItemType;
import io.tellevan.UltimatePOS.discount.domain.DiscountType;
import io.tellevan.UltimatePOS.discount.service.DiscountItemService;
import io.tellevan.UltimatePOS.discount.service.DiscountService;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiscountItemSerializer extends BaseSerializer<DiscountItem> implements DomainObjectSerializer<DiscountItem>{
    
    private DiscountItemService discItemService;
    private OperationService operationService;
    private OperationItemService operationItemService;
    private DiscountService discountService;
    private PlaceService placeService;

    /**
     * Setter injection: Spring supplies each service after construction, so these fields stay null
     * until the bean is wired.
     */
    @Autowired
    public void setDiscItemService(DiscountItemService discItemService) {
        this.discItemService = discItemService;
    }

    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Autowired
    public void setOperationItemService(OperationItemService operationItemService) {
        this.operationItemService = operationItemService;
    }

    @Autowired
    public void setDiscountService(DiscountService discountService) {
        this.discountService = discountService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }
    
    /**
     * uuid identifies the message and object.getUuid() identifies the item; both must be non-null,
     * as must messageAction, or toString or name() throws NullPointerException.
     */
    @Override
    public Map<String, Object> intermediateMessage(DiscountItem object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        // Stores the runtime class name, so a subclass instance is labelled with its own class
        // here, while getTypeName reports DiscountItem.
        message.put("type", object.getClass().getName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        addIdFromObject(message, object.getOperation(), "operation", Operation.class);
        addIdFromObject(message, object.getOperationItem(), "operationItem", OperationItem.class);
        addIdFromObject(message, object.getDiscount(), "discount", Discount.class);
        addIdFromObject(message, object.getPlace(), "place", Place.class);
        addIdFromObject(message, object.getParentDiscountItem(), "parentDiscountItem", DiscountItem.class);
        // Amount, deleted, description, note and value go in as their Java objects, null included;
        // amount and value are read back with parseObjectIntoBigDecimal.
        message.put("amount", object.getAmount());
        message.put("deleted", object.getDeleted());
        message.put("description", object.getDescription());
        message.put("note", object.getNote());
        message.put("value", object.getValue());
        
        if(object.getDateApply() != null)
            message.put("dateApply", object.getDateApply().toString());
        
        // Enums are written only when set, and deserializeMessage reads each one only if its key
        // is present, so a null enum leaves the rebuilt item's field as a new DiscountItem holds
        // it.
        if(object.getDiscountType() != null)
            message.put("discountType", object.getDiscountType().name());
        
        // Unlike the neighbouring enums, discountItemType is passed to addPropertyIfNotNull as the
        // enum value itself, while deserializeMessage reads this key as a String and passes it to
        // DiscountItemType.valueOf.
        addPropertyIfNotNull(object.getDiscountItemType(), "discountItemType",message);
        
        if(object.getDiscountApplyTo() != null)
            message.put("discountApplyTo",object.getDiscountApplyTo().name());
        
        if(object.getGeneratedBy() != null)
            message.put("generatedBy", object.getGeneratedBy().name());
        
        

        return message;
    }

    /**
     * Rebuilds the item as a plain DiscountItem, whatever the type key says, and returns it
     * without saving.
     */
    @Override
    public DiscountItem deserializeMessage(Map<String, Object> deserializedMessage) {
        DiscountItem discountItem = new DiscountItem();
        
        // The uuid key is required: a missing value makes UUID.fromString throw
        // NullPointerException and a malformed one IllegalArgumentException.
        discountItem.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        // Each link is resolved from the key that addIdFromObject wrote, using the service for
        // that entity and its expected class.
        discountItem.setOperation((Operation) softHydrateObject("operation", operationService,
                deserializedMessage, Operation.class));
        discountItem.setOperationItem((OperationItem) softHydrateObject("operationItem", operationItemService,
                deserializedMessage, OperationItem.class));
        discountItem.setDiscount((Discount) softHydrateObject("discount", discountService,
                deserializedMessage, Discount.class));
        discountItem.setPlace((Place) softHydrateObject("place", placeService,
                deserializedMessage, Place.class));
        discountItem.setParentDiscountItem((DiscountItem) softHydrateObject("parentDiscountItem", discItemService,
                deserializedMessage, DiscountItem.class));
        discountItem.setAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("amount")));
        discountItem.setDeleted((Boolean) deserializedMessage.get("deleted"));
        discountItem.setDescription((String) deserializedMessage.get("description"));
        discountItem.setNote((String) deserializedMessage.get("note"));
        discountItem.setValue(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("value")));
        discountItem.setDateApply(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("dateApply")));
        // A present key must hold an exact constant name; otherwise valueOf throws
        // IllegalArgumentException, and a null value makes it throw NullPointerException.
        if(deserializedMessage.containsKey("discountType"))
            discountItem.setDiscountType(DiscountType.valueOf((String)deserializedMessage.get("discountType")));
        if(deserializedMessage.containsKey("discountApplyTo"))
            discountItem.setDiscountApplyTo(DiscountApplyTo.valueOf((String)deserializedMessage.get("discountApplyTo")));
        if(deserializedMessage.containsKey("generatedBy"))
            discountItem.setGeneratedBy(DiscountGenerated.valueOf((String)deserializedMessage.get("generatedBy")));
        if(deserializedMessage.containsKey("discountItemType"))
            discountItem.setDiscountItemType(DiscountItemType.valueOf((String)deserializedMessage.get("discountItemType")));

        return discountItem;
    }

    /**
     * Returns TRUE once save returns; an exception from save propagates instead of producing
     * FALSE.
     */
    @Override
    public Boolean saveDeserializedObject(DiscountItem object) {
        discItemService.save(object);
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return DiscountItem.class.getName();
    }
    
}
