/*
 * Converts a processed cancellation, with its item and day children, to and from nested message
 * maps, and saves incoming ones through TransSpecCancellationMessageService. intermediateMessage
 * writes the parent's scalar fields, its dates as text and its references as ids, then one list of
 * maps for items and one for days. deserializeMessage reads the same keys back and rebuilds place,
 * user and each item with softHydrateObject. Each child is linked back to the new parent as it is
 * added, so parent and children form one graph before saving.
 */
package io.tellevan.UltimatePOS.messages.util.spec;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.util.BaseSerializer;
import io.tellevan.UltimatePOS.messages.util.DomainObjectSerializer;
import io.tellevan.UltimatePOS.messages.util.SerializerUtils;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedDay;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.spec.service.TransSpecCancellationMessageService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransSpecCancellationProcessedSerializer extends BaseSerializer<TransSpecCancellationProcessed> implements DomainObjectSerializer<TransSpecCancellationProcessed> {

    /**
     * Receives each rebuilt cancellation in saveDeserializedObject.
     */
    private TransSpecCancellationMessageService transSpecCancellationMessageService;
    /**
     * Used by softHydrateObject to rebuild the place reference.
     */
    private PlaceService placeService;
    /**
     * Used by softHydrateObject to rebuild the item reference of each processed item entry.
     */
    private ItemService itemService;

    @Autowired
    public void setTransSpecCancellationMessageService(TransSpecCancellationMessageService transSpecCancellationMessageService) {
        this.transSpecCancellationMessageService = transSpecCancellationMessageService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    @Autowired
    public void setItemService(ItemService itemService) {
        this.itemService = itemService;
    }

    @Override
    public TransSpecCancellationProcessed deserializeMessage(Map<String, Object> deserializedMessage) {
        TransSpecCancellationProcessed transSpecCancellationProcessed = new TransSpecCancellationProcessed();
        // The id is mandatory: a null or missing value makes UUID.fromString throw
        // NullPointerException.
        transSpecCancellationProcessed.setId(UUID.fromString((String) deserializedMessage.get("id")));

        // Each date is parsed only when its key is present and non-null, so a null written by
        // intermediateMessage leaves the field as the new object had it.
        if(deserializedMessage.containsKey("createdOn") && deserializedMessage.get("createdOn") != null) {
            transSpecCancellationProcessed.setCreatedOn(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("createdOn")));
        }
        if(deserializedMessage.containsKey("initialDate") && deserializedMessage.get("initialDate") != null) {
            transSpecCancellationProcessed.setInitialDate(SerializerUtils.parseObjectIntoLocalDate(deserializedMessage.get("initialDate")));
        }
        if(deserializedMessage.containsKey("endDate") && deserializedMessage.get("endDate") != null) {
            transSpecCancellationProcessed.setEndDate(SerializerUtils.parseObjectIntoLocalDate(deserializedMessage.get("endDate")));
        }

        // cost and price are handed to parseObjectIntoBigDecimal as raw objects, with no null
        // check here.
        transSpecCancellationProcessed.setCost(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("cost")));
        transSpecCancellationProcessed.setPrice(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("price")));
        // place and user use softHydrateObject; userService comes from the base class.
        transSpecCancellationProcessed.setPlace((Place) softHydrateObject("place", placeService, deserializedMessage, Place.class));
        transSpecCancellationProcessed.setUser((User) softHydrateObject("user", userService, deserializedMessage, User.class));

        // The value is cast unchecked to a list of maps, matching what intermediateMessage writes;
        // an element of another type fails only when the loop assigns it.
        if(deserializedMessage.containsKey("itemsProcessed")) {
            for (Map<String, Object> itemProcessedMessage : (List<Map<String, Object>>) deserializedMessage.get("itemsProcessed")) {
                TransSpecCancellationProcessedItem itemProcessed = new TransSpecCancellationProcessedItem();
                itemProcessed.setId(UUID.fromString((String) itemProcessedMessage.get("id")));
                itemProcessed.setItemDescription((String) itemProcessedMessage.get("itemDescription"));
                // The item is looked up in the entry's own map, not the parent message, so each
                // entry carries its own item id.
                itemProcessed.setItem((Item) softHydrateObject("item", itemService, itemProcessedMessage, Item.class));
                itemProcessed.setItemQty(SerializerUtils.parseObjectIntoBigDecimal(itemProcessedMessage.get("itemQty")));
                itemProcessed.setAvgCost(SerializerUtils.parseObjectIntoBigDecimal(itemProcessedMessage.get("avgCost")));
                itemProcessed.setAvgPrice(SerializerUtils.parseObjectIntoBigDecimal(itemProcessedMessage.get("avgPrice")));
                // The back-reference ties the child to this parent. For example, two entries in
                // itemsProcessed give two items, both pointing at the same cancellation and both
                // in its list.
                itemProcessed.setTransSpecCancellationProcessed(transSpecCancellationProcessed);
                transSpecCancellationProcessed.getItemsProcessed().add(itemProcessed);
            }
        }

        // Days follow the same pattern: id required, day parsed only when present and non-null,
        // back-reference set before the day is added.
        if(deserializedMessage.containsKey("daysProcessed")) {
            for (Map<String, Object> dayProcessedMessage : (List<Map<String, Object>>) deserializedMessage.get("daysProcessed")) {
                TransSpecCancellationProcessedDay dayProcessed = new TransSpecCancellationProcessedDay();
                dayProcessed.setId(UUID.fromString((String) dayProcessedMessage.get("id")));
                if(dayProcessedMessage.containsKey("day") && dayProcessedMessage.get("day") != null) {
                    dayProcessed.setDay(SerializerUtils.parseObjectIntoLocalDate(dayProcessedMessage.get("day")));
                }
                dayProcessed.setTransSpecCancellationProcessed(transSpecCancellationProcessed);
                transSpecCancellationProcessed.getDaysProcessed().add(dayProcessed);
            }
        }

        return transSpecCancellationProcessed;
    }

    /**
     * Returns true once the service call returns; any exception from it propagates.
     */
    @Override
    public Boolean saveDeserializedObject(TransSpecCancellationProcessed object) {
        object = transSpecCancellationMessageService.saveObjectFromMessage(object);
        return true;
    }

    @Override
    public String getTypeName() {
        return TransSpecCancellationProcessed.class.getName();
    }

    /**
     * Builds the map that deserializeMessage reads, so keys on both sides must stay in step.
     */
    @Override
    public Map<String, Object> intermediateMessage(TransSpecCancellationProcessed object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        // A null id throws NullPointerException, as does a null id on any item or day below.
        message.put("id", object.getId().toString());
        // The dates go in as ISO text, which the mapper can write and the reader parses, and may be
        // null. The reader skips null dates instead of parsing them.
        message.put("createdOn", object.getCreatedOn() != null ? object.getCreatedOn().toString() : null);
        message.put("initialDate", object.getInitialDate() != null ? object.getInitialDate().toString() : null);
        message.put("endDate", object.getEndDate() != null ? object.getEndDate().toString() : null);
        // cost and price go in as objects, not text, unlike the dates.
        message.put("cost", object.getCost());
        message.put("price", object.getPrice());
        addIdFromObject(message, object.getPlace(), "place", Place.class);
        addIdFromObject(message, object.getUser(), "user", User.class);

        // Each item becomes its own map with its item reference added as an id. The parent link is
        // not written, because deserializeMessage restores it from the nesting.
        List<Map<String, Object>> itemsProcessedMessage = new ArrayList<>();
        for(TransSpecCancellationProcessedItem itemProcessed : object.getItemsProcessed()) {
            Map<String, Object> itemProcessedMessage = new HashMap<>();
            itemProcessedMessage.put("id", itemProcessed.getId().toString());
            itemProcessedMessage.put("itemDescription", itemProcessed.getItemDescription());
            itemProcessedMessage.put("itemQty", itemProcessed.getItemQty());
            itemProcessedMessage.put("avgCost", itemProcessed.getAvgCost());
            itemProcessedMessage.put("avgPrice", itemProcessed.getAvgPrice());
            addIdFromObject(itemProcessedMessage, itemProcessed.getItem(), "item", Item.class);
            itemsProcessedMessage.add(itemProcessedMessage);
        }
        // Both lists are always written, empty when there are no children, so the reader's
        // containsKey checks pass for any message built here.
        message.put("itemsProcessed", itemsProcessedMessage);

        List<Map<String, Object>> daysProcessedMessage = new ArrayList<>();
        for (TransSpecCancellationProcessedDay dayProcessed : object.getDaysProcessed()) {
            Map<String, Object> dayProcessedMessage = new HashMap<>();
            dayProcessedMessage.put("id", dayProcessed.getId().toString());
            // A null day is written as null, which deserializeMessage skips instead of parsing.
            dayProcessedMessage.put("day", dayProcessed.getDay() != null ? dayProcessed.getDay().toString() : null);
            daysProcessedMessage.add(dayProcessedMessage);
        }
        message.put("daysProcessed", daysProcessedMessage);
        return message;
    }
}
