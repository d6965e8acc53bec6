/*
 * Maps dining tables to and from flat message maps and saves received tables through
 * DinningTableService. Scalars and audit data are carried directly, and the status enum is carried
 * by name. The parent area is carried as an id and resolved through DinningTableAreaService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.DinnigTableStatus;
import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.DinningTableAreaService;
import io.tellevan.UltimatePOS.service.DinningTableService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DinningTableSerializer extends BaseSerializer<DinningTable> implements DomainObjectSerializer<DinningTable> {

    @Autowired
    private DinningTableAreaService dinningTableAreaService;

    @Autowired
    private DinningTableService dinningTableService;

    @Override
    public DinningTable deserializeMessage(Map<String, Object> deserializedMessage) {
        DinningTable table = new DinningTable();

        // No key is checked for presence, so a missing uuid or dinnigTableStatus throws
        // NullPointerException.
        table.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        table.setAudit(getAuditObject(deserializedMessage));

        // Commensals go through parseObjectIntoInteger, while numOfChairs below is a direct
        // Integer cast and so needs the value to be an Integer already.
        table.setCommensals(SerializerUtils.parseObjectIntoInteger(deserializedMessage.get("commensals")));
        // Coordinates and size must arrive as Double instances; an integral number boxed as
        // Integer or Long fails the cast.
        table.setCoordinateX((Double) deserializedMessage.get("coordinateX"));
        table.setCoordinateY((Double) deserializedMessage.get("coordinateY"));
        // valueOf reverses the name() written by intermediateMessage and throws
        // IllegalArgumentException for any name that is not a DinnigTableStatus constant.
        table.setDinnigTableStatus(DinnigTableStatus.valueOf((String) deserializedMessage.get("dinnigTableStatus")));
        table.setName((String) deserializedMessage.get("name"));
        table.setNumOfChairs((Integer) deserializedMessage.get("numOfChairs"));
        table.setSize((Double) deserializedMessage.get("size"));
        // The area is resolved through the area service from the id stored under dinningTableArea.
        table.setDinningTableArea((DinningTableArea) hidrateObject("dinningTableArea", dinningTableAreaService,
                deserializedMessage));

        return table;
    }

    @Override
    public Boolean saveDeserializedObject(DinningTable object) {
        dinningTableService.save(object);
        return true;
    }

    @Override
    public String getTypeName() {
        return DinningTable.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(DinningTable object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, getTypeName());

        // The uuid, audit and status are dereferenced without checks, so each must be non-null on
        // the table being sent.
        message.put("uuid", object.getUuid().toString());
        message.put("audit", object.getAudit().getMapRepresentation());
        message.put("commensals", object.getCommensals());
        message.put("coordinateX", object.getCoordinateX());
        message.put("coordinateY", object.getCoordinateY());
        message.put("dinnigTableStatus", object.getDinnigTableStatus().name());
        message.put("name", object.getName());
        message.put("numOfChairs", object.getNumOfChairs());
        message.put("size", object.getSize());

        addIdFromObject(message, object.getDinningTableArea(), "dinningTableArea", DinningTableArea.class);
        return message;
    }

}
