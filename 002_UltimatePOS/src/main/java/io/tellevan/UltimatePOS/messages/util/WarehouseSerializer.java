/*
 * Maps a Warehouse to a message of its name, place, default flags and deleted flag and back, then
 * stores the result through WarehouseService.saveObjectFromMessage. deserializeMessage works as an
 * upsert: it reuses the stored warehouse with the message's uuid when one exists and otherwise
 * creates a new one with that uuid. In both cases it overwrites every field from the message.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WarehouseSerializer extends BaseSerializer<Warehouse> implements DomainObjectSerializer<Warehouse> {

    private WarehouseService warehouseService;

    @Autowired
    public void setWarehouseService(WarehouseService warehouseService) {
        this.warehouseService = warehouseService;
    }

    @Override
    public Map<String, Object> intermediateMessage(Warehouse warehouse, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid);
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", warehouse.getUuid());
        message.put("name", warehouse.getName());
        message.put("place", warehouse.getPlace());
        message.put("defaultWarehouse", warehouse.getDefaultWarehouse());
        message.put("defaultWarehouseIn", warehouse.getDefaultWarehouseIn());
        message.put("deleted", warehouse.getDeleted());
        return message;
    }

    @Override
    public Warehouse deserializeMessage(Map<String, Object> deserializedMessage) {
        // The "uuid" entry must be a String here: a UUID object throws ClassCastException, and
        // null or malformed text makes UUID.fromString throw.
        UUID uuid = UUID.fromString((String) deserializedMessage.get("uuid"));
        Warehouse warehouse = warehouseService.get(uuid.toString()).orElse(null);
        if (warehouse == null) {
            warehouse = new Warehouse(uuid);
        }
        warehouse.setName((String) deserializedMessage.get("name"));
        warehouse.setPlace((String) deserializedMessage.get("place"));
        // The flags are cast straight to Boolean, so a missing key passes null to the setter
        // instead of a default.
        warehouse.setDefaultWarehouse((Boolean) deserializedMessage.get("defaultWarehouse"));
        warehouse.setDefaultWarehouseIn((Boolean) deserializedMessage.get("defaultWarehouseIn"));
        warehouse.setDeleted((Boolean) deserializedMessage.get("deleted"));
        return warehouse;
    }

    @Override
    public Boolean saveDeserializedObject(Warehouse warehouse) {
        // There is no false path here: TRUE is returned whenever saveObjectFromMessage returns
        // normally.
        warehouseService.saveObjectFromMessage(warehouse);
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return Warehouse.class.getName();
    }
}
