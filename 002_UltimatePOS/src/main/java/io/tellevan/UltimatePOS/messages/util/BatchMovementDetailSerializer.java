/*
 * Converts batch movement details to and from flat string-keyed maps for messaging, and saves the
 * ones received. intermediateMessage writes the header keys (messageUUID, type, messageAction) and
 * then each field, with the batch reduced to an id under "batch" by addIdFromObject.
 * deserializeMessage reads the same keys back into a new entity and resolves that batch through
 * BatchService with softHydrateObject. saveDeserializedObject then stores the rebuilt entity
 * through BatchMovementDetailService. Both services arrive by setter injection, so they must be
 * set before deserializing or saving.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.service.BatchMovementDetailService;
import io.tellevan.UltimatePOS.stock.service.BatchService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BatchMovementDetailSerializer extends BaseSerializer<BatchMovementDetail> implements DomainObjectSerializer<BatchMovementDetail> {

    /**
     * Used only by softHydrateObject, to resolve the "batch" reference while deserializing.
     */
    private BatchService batchService;
    /**
     * Receives each rebuilt entity in saveDeserializedObject.
     */
    private BatchMovementDetailService batchMovementDetailService;

    @Autowired
    public void setBatchService(BatchService batchService) {
        this.batchService = batchService;
    }

    @Autowired
    public void setBatchMovementDetailService(BatchMovementDetailService batchMovementDetailService) {
        this.batchMovementDetailService = batchMovementDetailService;
    }

    @Override
    public BatchMovementDetail deserializeMessage(Map<String, Object> deserializedMessage) {
        BatchMovementDetail batchMovementDetail = new BatchMovementDetail();
        // The message must carry "uuid" as a String: a missing key hands null to UUID.fromString,
        // which throws, and the cast fails if the value is not a String.
        batchMovementDetail.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        batchMovementDetail.setBatch((Batch) softHydrateObject("batch", batchService, deserializedMessage, Batch.class));
        batchMovementDetail.setDebit(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("debit")));
        batchMovementDetail.setCredit(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("credit")));
        batchMovementDetail.setUnitPrice(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("unitPrice")));
        batchMovementDetail.setPriceBase(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("priceBase")));
        // movementType must hold an exact BatchMovementType constant name, as toString writes it;
        // Enum.valueOf throws IllegalArgumentException on other text and NullPointerException on
        // null.
        batchMovementDetail.setMovementType(BatchMovementType.valueOf((String) deserializedMessage.get("movementType")));
        batchMovementDetail.setMovementDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("movementDate")));
        batchMovementDetail.setDescription((String) deserializedMessage.get("description"));
        batchMovementDetail.setOperationUuid((String) deserializedMessage.get("operationUuid"));
        // The four cost and operation-item fields are optional on both sides. They are written
        // only when non-null and read only when the value is non-null, so an absent key leaves the
        // new entity's own default.
        if (Objects.nonNull(deserializedMessage.get("unitCost")))
            batchMovementDetail.setUnitCost(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("unitCost")));
        if (Objects.nonNull(deserializedMessage.get("costType")))
            batchMovementDetail.setCostType(CostType.valueOf(deserializedMessage.get("costType").toString()));
        if (Objects.nonNull(deserializedMessage.get("cost")))
            batchMovementDetail.setCost(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("cost")));
        if (Objects.nonNull(deserializedMessage.get("operationItem")))
            batchMovementDetail.setOperationItem(UUID.fromString(deserializedMessage.get("operationItem").toString()));
        return batchMovementDetail;
    }

    @Override
    public Boolean saveDeserializedObject(BatchMovementDetail batchMovementDetail) {
        batchMovementDetailService.save(batchMovementDetail);
        // Returns true whenever save returns normally; an exception from the service propagates
        // instead of producing false.
        return true;
    }

    @Override
    public String getTypeName() {
        return BatchMovementDetail.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(BatchMovementDetail bmd, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        // uuid, movementType and movementDate are dereferenced without checks, so each must be
        // non-null on the entity or this method throws NullPointerException.
        message.put("uuid", bmd.getUuid().toString());
        addIdFromObject(message, bmd.getBatch(), "batch", Batch.class);
        message.put("debit", bmd.getDebit());
        message.put("credit", bmd.getCredit());
        message.put("unitPrice", bmd.getUnitPrice());
        message.put("priceBase", bmd.getPriceBase());
        message.put("movementType", bmd.getMovementType().toString());
        // LocalDateTime.toString yields ISO-8601 text, which deserializeMessage passes to
        // parseObjectIntoLocalDateTime.
        message.put("movementDate", bmd.getMovementDate().toString());
        message.put("description", bmd.getDescription());
        message.put("operationUuid", bmd.getOperationUuid());
        if (Objects.nonNull(bmd.getUnitCost()))
            message.put("unitCost", bmd.getUnitCost());
        if (Objects.nonNull(bmd.getCostType()))
            message.put("costType", bmd.getCostType().name());
        if (Objects.nonNull(bmd.getCost()))
            message.put("cost", bmd.getCost());
        if (Objects.nonNull(bmd.getOperationItem()))
            message.put("operationItem", bmd.getOperationItem());
        return message;
    }

}
