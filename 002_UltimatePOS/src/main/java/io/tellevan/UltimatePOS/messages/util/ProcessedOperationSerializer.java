/*
 * Maps a ProcessedOperation to and from a flat message map and saves incoming ones with
 * ProcessedOperationService.save. The message carries the header keys plus uuid, operationUuid,
 * operationDate and status, with status stored as the enum constant's name. deserializeMessage
 * parses those same keys back. Unlike uuid, operationUuid stays a plain string on both sides.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperation;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperationStatus;
import io.tellevan.UltimatePOS.stock.service.ProcessedOperationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessedOperationSerializer extends BaseSerializer<ProcessedOperation>
        implements DomainObjectSerializer<ProcessedOperation>
{
    ProcessedOperationService processedOperationService;

    @Autowired
    public void setProcessedOperationService(
            ProcessedOperationService processedOperationService)
    {
        this.processedOperationService = processedOperationService;
    }

    /**
     * Every key is required: a missing uuid or status makes UUID.fromString or valueOf fail, and
     * status must match a ProcessedOperationStatus constant name exactly.
     */
    @Override
    public ProcessedOperation deserializeMessage(Map<String, Object> deserializedMessage)
    {
        ProcessedOperation processedOperation = new ProcessedOperation();

        processedOperation.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        processedOperation
                .setOperationUuid((String) deserializedMessage.get("operationUuid"));

        processedOperation.setOperationDate(SerializerUtils
                .parseObjectIntoLocalDateTime(deserializedMessage.get("operationDate")));

        processedOperation.setStatus(ProcessedOperationStatus
                .valueOf((String) deserializedMessage.get("status")));

        return processedOperation;
    }

    @Override
    public Boolean saveDeserializedObject(ProcessedOperation object)
    {
        processedOperationService.save(object);
        return null;
    }

    @Override
    public String getTypeName()
    {
        return ProcessedOperation.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(ProcessedOperation object,
            MessageAction messageAction, UUID uuid)
    {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("messageUUID", uuid.toString());
        message.put("type", this.getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        message.put("operationUuid", object.getOperationUuid());
        // The date is sent in its LocalDateTime toString form, which the reading side parses with
        // parseObjectIntoLocalDateTime; operationDate and status must be non-null here.
        message.put("operationDate", object.getOperationDate().toString());
        message.put("status", object.getStatus().name());
        return message;
    }
}
