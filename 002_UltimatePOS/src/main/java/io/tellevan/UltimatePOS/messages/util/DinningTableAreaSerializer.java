/*
 * Maps dining table areas to and from flat message maps and saves received areas through
 * DinningTableAreaService. Scalar fields are copied directly. The audit data is written as its map
 * representation and read back with getAuditObject, and the owning place travels as an id resolved
 * through PlaceService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.DinningTableAreaService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DinningTableAreaSerializer extends BaseSerializer<DinningTableArea>
        implements DomainObjectSerializer<DinningTableArea> {

    @Autowired
    private PlaceService placeService;

    @Autowired
    private DinningTableAreaService dinningTableAreaService;

    @Override
    public DinningTableArea deserializeMessage(Map<String, Object> deserializedMessage) {
        DinningTableArea area = new DinningTableArea();
        // No key is checked for presence; a missing uuid makes UUID.fromString throw
        // NullPointerException.
        area.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        area.setName((String) deserializedMessage.get("name"));
        area.setResolution((String) deserializedMessage.get("resolution"));
        // The grid sizes are cast straight to Integer, so the message must hold Integer values; a
        // Long or Double fails with ClassCastException.
        area.setNumOfColumns((Integer) deserializedMessage.get("numOfColumns"));
        area.setNumOfRows((Integer) deserializedMessage.get("numOfRows"));
        area.setDescription((String) deserializedMessage.get("description"));
        area.setAudit(getAuditObject(deserializedMessage));
        area.setPlace((Place) hidrateObject("place", placeService, deserializedMessage));

        return area;
    }

    @Override
    public Boolean saveDeserializedObject(DinningTableArea object) {
        dinningTableAreaService.save(object);
        return true;
    }

    @Override
    public String getTypeName() {
        return DinningTableArea.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(DinningTableArea object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, getTypeName());

        // The uuid and audit are dereferenced without checks, so both must be set on the area
        // before it is sent.
        message.put("uuid", object.getUuid().toString());
        message.put("name", object.getName());
        message.put("numOfColumns", object.getNumOfColumns());
        message.put("numOfRows", object.getNumOfRows());
        message.put("resolution", object.getResolution());
        message.put("description", object.getDescription());
        message.put("audit", object.getAudit().getMapRepresentation());

        // The key written here must match the one that deserializeMessage passes to hidrateObject.
        addIdFromObject(message, object.getPlace(), "place", Place.class);
        return message;
    }
}
