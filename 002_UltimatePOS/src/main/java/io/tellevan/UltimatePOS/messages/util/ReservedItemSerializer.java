/*
 * Converts a ReservedItem to and from a message map and saves received ones through
 * ReservedItemService. The uuid, the reserved quantity and the item and warehouse identifiers are
 * always written. place, totalQty, costType and totalCost are optional and appear in the message
 * only when set on the object. deserializeMessage checks each optional key before parsing it, so
 * an absent key leaves that field at its constructor default instead of causing a parse error.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReservedItemSerializer extends BaseSerializer<ReservedItem>
        implements DomainObjectSerializer<ReservedItem>
{
    private ItemService itemService;

    private ReservedItemService reservedItemService;

    private WarehouseService warehouseService;

    @Autowired
    public void setItemService(ItemService itemService)
    {
        this.itemService = itemService;
    }

    @Autowired
    public void setReservedItemService(ReservedItemService reservedItemService)
    {
        this.reservedItemService = reservedItemService;
    }

    @Autowired
    public void setWarehouseService(WarehouseService warehouseService)
    {
        this.warehouseService = warehouseService;
    }

    @Override
    public ReservedItem deserializeMessage(Map<String, Object> deserializedMessage)
    {
        ReservedItem reservedItem = new ReservedItem();
        // uuid is required; the item and warehouse are resolved from their identifiers through
        // their services.
        reservedItem.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        reservedItem.setReserved(SerializerUtils
                .parseObjectIntoBigDecimal(deserializedMessage.get("reserved")));
        reservedItem.setItem(
                (Item) softHydrateObject("item", itemService, deserializedMessage, Item.class));
        reservedItem.setWarehouse((Warehouse) softHydrateObject("warehouse", warehouseService,
                deserializedMessage, Warehouse.class));
        // place is stored on the object as a UUID, so on this side the value must be a valid UUID
        // string.
        if (Objects.nonNull(deserializedMessage.get("place")))
        {
            reservedItem.setPlace(UUID.fromString((String) deserializedMessage.get("place")));
        }
        if (Objects.nonNull(deserializedMessage.get("totalQty")))
        {
            reservedItem.setTotalQty(
                    SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalQty")));
        }
        if (Objects.nonNull(deserializedMessage.get("costType")))
        {
            // costType travels as the enum constant's name, as intermediateMessage writes it, and
            // must match a CostType constant exactly.
            reservedItem.setCostType(
                    CostType.valueOf((String) deserializedMessage.get("costType")));
        }
        if (Objects.nonNull(deserializedMessage.get("totalCost")))
        {
            reservedItem.setTotalCost(SerializerUtils
                    .parseObjectIntoBigDecimal(deserializedMessage.get("totalCost")));
        }
        return reservedItem;
    }

    @Override
    public Boolean saveDeserializedObject(ReservedItem reservedItem)
    {
        reservedItemService.saveObjectFromMessage(reservedItem);
        // Returns TRUE whenever the service call returns normally.
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName()
    {
        return ReservedItem.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(ReservedItem object,
            MessageAction messageAction, UUID uuid)
    {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", this.getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        // reserved is written even when null, since HashMap accepts null values; it is read back
        // through parseObjectIntoBigDecimal.
        message.put("reserved", object.getReserved());
        addIdFromObject(message, object.getItem(), "item", Item.class);
        addIdFromObject(message, object.getWarehouse(), "warehouse", Warehouse.class);
        if (Objects.nonNull(object.getPlace()))
        {
            message.put("place", object.getPlace());
        }
        if (Objects.nonNull(object.getTotalQty()))
        {
            message.put("totalQty", object.getTotalQty());
        }
        if (Objects.nonNull(object.getCostType()))
        {
            message.put("costType", object.getCostType().name());
        }
        if (Objects.nonNull(object.getTotalCost()))
        {
            message.put("totalCost", object.getTotalCost());
        }
        return message;
    }
}
