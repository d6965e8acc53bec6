/*
 * Converts AverageCost records to and from flat message maps and saves received ones through
 * AverageCostService in a transaction. intermediateMessage writes uuid and item unconditionally
 * and every other field only when it is non-null. deserializeMessage copies only keys that are
 * present and non-null, so an absent key leaves the new object's default. Identifier fields travel
 * as UUID text, numbers go through SerializerUtils.parseObjectIntoBigDecimal, and the operation
 * date goes through parseObjectIntoLocalDateTime.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.AverageCostService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AverageCostSerializer extends BaseSerializer<AverageCost> implements DomainObjectSerializer<AverageCost>{
    
    private AverageCostService averageCostService;

    @Autowired
    public void setAverageCostService(AverageCostService averageCostService) {
        this.averageCostService = averageCostService;
    }
    @Override
    public AverageCost deserializeMessage(Map<String, Object> deserializedMessage) {
        AverageCost averageCost = new AverageCost();

        // Each key is read only when present, and UUID.fromString throws IllegalArgumentException
        // on malformed text, which aborts the whole conversion.
        if (Objects.nonNull(deserializedMessage.get("uuid"))) {
            averageCost.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        }
        if (Objects.nonNull(deserializedMessage.get("enterprise"))) {
            averageCost.setEnterprise(UUID.fromString((String) deserializedMessage.get("enterprise")));
        }
        if (Objects.nonNull(deserializedMessage.get("item"))) {
            averageCost.setItem(UUID.fromString((String) deserializedMessage.get("item")));
        }
        if (Objects.nonNull(deserializedMessage.get("itemName"))) {
            averageCost.setItemName((String) deserializedMessage.get("itemName"));
        }
        // Numbers are not cast directly: after JSON transport a value written as a BigDecimal can
        // arrive as some other Number type, so each one goes through the shared parse helper.
        if (Objects.nonNull(deserializedMessage.get("previousQty"))) {
            averageCost.setPreviousQty(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("previousQty")));
        }
        if (Objects.nonNull(deserializedMessage.get("previousAverageCost"))) {
            averageCost.setPreviousAverageCost(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("previousAverageCost")));
        }
        if (Objects.nonNull(deserializedMessage.get("receivedQty"))) {
            averageCost.setReceivedQty(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("receivedQty")));
        }
        if (Objects.nonNull(deserializedMessage.get("receivedCost"))) {
            averageCost.setReceivedCost(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("receivedCost")));
        }
        if (Objects.nonNull(deserializedMessage.get("costAverage"))) {
            averageCost.setCostAverage(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("costAverage")));
        }
        if (Objects.nonNull(deserializedMessage.get("operationDate"))) {
            averageCost.setOperationDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("operationDate")));
        }
        if (Objects.nonNull(deserializedMessage.get("place"))) {
            averageCost.setPlace(UUID.fromString((String) deserializedMessage.get("place")));
        }
        if (Objects.nonNull(deserializedMessage.get("isCurrent"))) {
            // isCurrent must arrive as a JSON boolean; a string such as "true" fails the Boolean
            // cast.
            averageCost.setIsCurrent(((Boolean) deserializedMessage.get("isCurrent")).booleanValue());
        }
        if (Objects.nonNull(deserializedMessage.get("operation"))) {
            averageCost.setOperation(UUID.fromString((String) deserializedMessage.get("operation")));
        }
        return averageCost;

    }
    
    @Override
    @Transactional
    public Boolean saveDeserializedObject(AverageCost object) {
        averageCostService.save(object);
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return AverageCost.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(AverageCost object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        // The header fields come from setDefaultsToMessage with this class's type name, which tags
        // the message as an AverageCost.
        SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, this.getTypeName());

        // uuid and item are dereferenced without a check, so an AverageCost lacking either throws
        // NullPointerException here.
        message.put("uuid", object.getUuid().toString());
        message.put("item", object.getItem().toString());
        if (Objects.nonNull(object.getEnterprise())) {
            message.put("enterprise", object.getEnterprise().toString());
        }
        if (Objects.nonNull(object.getItemName())) {
            message.put("itemName", object.getItemName());
        }
        if (Objects.nonNull(object.getPreviousQty())) {
            // BigDecimals are stored as they are rather than through addPropertyIfNotNull, so they
            // keep their own scale instead of being forced to six decimals.
            message.put("previousQty", object.getPreviousQty());
        }
        if (Objects.nonNull(object.getPreviousAverageCost())) {
            message.put("previousAverageCost", object.getPreviousAverageCost());
        }
        if (Objects.nonNull(object.getReceivedQty())) {
            message.put("receivedQty", object.getReceivedQty());
        }
        if (Objects.nonNull(object.getReceivedCost())) {
            message.put("receivedCost", object.getReceivedCost());
        }
        if (Objects.nonNull(object.getCostAverage())) {
            message.put("costAverage", object.getCostAverage());
        }
        if (Objects.nonNull(object.getOperationDate())) {
            // Written as ISO-8601 text, which parseObjectIntoLocalDateTime reads back.
            message.put("operationDate", object.getOperationDate().toString());
        }
        if (Objects.nonNull(object.getPlace())) {
            // place and operation are put as UUID objects; Jackson writes them as text, which is
            // what the reader's String cast expects.
            message.put("place", object.getPlace());
        }
        if (Objects.nonNull(object.getIsCurrent())) {
            message.put("isCurrent", object.getIsCurrent());
        }
        if (Objects.nonNull(object.getOperation())) {
            message.put("operation", object.getOperation());
        }
        return message;
    }

    
}
