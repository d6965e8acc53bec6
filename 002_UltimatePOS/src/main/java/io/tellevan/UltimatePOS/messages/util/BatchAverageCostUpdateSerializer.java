/*
 * Carries a batch average-cost update, made of a list of batch ids and one new average cost,
 * through messages and applies it with BatchServiceFifoImpl.updateAvgBatches inside a transaction.
 * On the way out, batch ids are written as a list and the cost as a number. On the way in, the ids
 * are rebuilt as UUIDs and the cost is parsed with SerializerUtils.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.dto.BatchAverageCostUpdateDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.stock.service.impl.BatchServiceFifoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BatchAverageCostUpdateSerializer extends BaseSerializer<BatchAverageCostUpdateDTO> implements DomainObjectSerializer<BatchAverageCostUpdateDTO> {

    /**
     * Injected through a setter named setOperationService; Spring wires it by the parameter type.
     */
    private BatchServiceFifoImpl batchServiceFifoImpl;

    @Autowired
    public void setOperationService(BatchServiceFifoImpl batchServiceFifoImpl) {
        this.batchServiceFifoImpl = batchServiceFifoImpl;
    }

    @Override
    public String getTypeName() {
        return BatchAverageCostUpdateDTO.class.getName();
    }

    @Override
    public BatchAverageCostUpdateDTO deserializeMessage(Map<String, Object> deserializedMessage) {
        BatchAverageCostUpdateDTO bsUpdate = new BatchAverageCostUpdateDTO();
        List<UUID> ids = new ArrayList<>();
        if (Objects.nonNull(deserializedMessage.get("batches"))) {
            bsUpdate.setBatches((ArrayList) deserializedMessage.get("batches"));
            // Each element is turned into text and then parsed, so both UUID objects and their
            // string form after JSON transport are accepted; a malformed id throws and aborts the
            // conversion.
            for (Object id : (ArrayList) deserializedMessage.get("batches")) {
                ids.add(UUID.fromString(id.toString()));
            }
            bsUpdate.setBatches(ids);
        }
        if (Objects.nonNull(deserializedMessage.get("averageCost"))) {
            bsUpdate.setAverageCost(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("averageCost")));
        }
        return bsUpdate;
    }

    @Override
    @Transactional
    public Boolean saveDeserializedObject(BatchAverageCostUpdateDTO returnDTO) {
        // The update runs only when both the cost and the batch list are present; otherwise
        // nothing changes, yet TRUE is still returned.
        if (Objects.nonNull(returnDTO.getAverageCost()) && Objects.nonNull(returnDTO.getBatches())) {
            batchServiceFifoImpl.updateAvgBatches(returnDTO.getBatches(), returnDTO.getAverageCost());
        }
        return Boolean.TRUE;
    }

    @Override
    public Map<String, Object> intermediateMessage(BatchAverageCostUpdateDTO returnDTO, MessageAction messageAction, UUID uuid) {

        Map<String, Object> returnDTOObject = new HashMap<>();
        // The action is fixed to UPDATE_BATCHES_AVERAGE_COST whatever messageAction the caller
        // passes.
        SerializerUtils.setDefaultsToMessage(returnDTOObject, MessageAction.UPDATE_BATCHES_AVERAGE_COST, uuid, getTypeName());

        if (Objects.nonNull(returnDTO.getAverageCost())) {
            returnDTOObject.put("averageCost", returnDTO.getAverageCost());
        }
        if (Objects.nonNull(returnDTO.getBatches())) {
            returnDTOObject.put("batches", returnDTO.getBatches());
        }
        return returnDTOObject;
    }

}
