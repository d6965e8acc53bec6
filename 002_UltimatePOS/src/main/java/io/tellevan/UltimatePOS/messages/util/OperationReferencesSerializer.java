/*
 * Converts operation-reference links between a message map and an OperationReferencesDTO, and
 * stores them as OperationReferences records. intermediateMessage flattens the DTO so that
 * "referencesFrom" maps each source operation id to its validity flag. deserializeMessage rebuilds
 * the DTO from that same shape. saveDeserializedObject then loads every operation through
 * operationService, so the target and source operations must already exist locally for links to be
 * written.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.OperationReferencesDTO;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.ReferencesFromDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.OperationReferencesService;
import io.tellevan.UltimatePOS.service.OperationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OperationReferencesSerializer extends BaseSerializer<OperationReferencesDTO> implements DomainObjectSerializer<OperationReferencesDTO> {

    /**
     * Used only by saveDeserializedObject, to report a target operation that cannot be found.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(OperationReferencesSerializer.class);

    private OperationService operationService;
    private OperationReferencesService operationReferencesService;


    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Autowired
    public void setOperationReferencesService(OperationReferencesService operationReferencesService) {
        this.operationReferencesService = operationReferencesService;
    }

    @Override
    public OperationReferencesDTO deserializeMessage(Map<String, Object> deserializedMessage) {
        OperationReferencesDTO referencesDTO = new OperationReferencesDTO();
        referencesDTO.setReferencesTo((String) deserializedMessage.get("referencesTo"));
        // The cast is unchecked: the entry must map operation id strings to Boolean flags, as
        // intermediateMessage writes it. A missing "referencesFrom" key leaves this null, and the
        // loop below then throws NullPointerException.
        Map<String, Boolean> referencesFromMap = (Map<String, Boolean>) deserializedMessage.get("referencesFrom");
        List<ReferencesFromDTO> referencesFrom = new ArrayList<>();
        // Each map entry becomes one ReferencesFromDTO, so the list follows the map's iteration
        // order rather than any order chosen by the sender.
        for(Map.Entry<String, Boolean> entry: referencesFromMap.entrySet()) {
            ReferencesFromDTO reDto = new ReferencesFromDTO();
            reDto.setReferencesFrom(entry.getKey());
            reDto.setValid(entry.getValue());
            referencesFrom.add(reDto);
        }
        referencesDTO.setReferencesFrom(referencesFrom);
        return referencesDTO;
    }

    @Override
    public Boolean saveDeserializedObject(OperationReferencesDTO object) {
        // A missing target ends the method with false before any link is saved, so nothing partial
        // is written.
        Operation referencesTo = operationService.get(object.getReferencesTo()).orElse(null);
        if(referencesTo == null) {
            LOGGER.error(String.format("There is not operation as referncesTo with uuid: %s", object.getReferencesTo()));
            return false;
        }

        // Sources not found locally are skipped and the method still returns true. For example,
        // three sources with one unknown id save two links.
        for(ReferencesFromDTO reDto : object.getReferencesFrom()) {
            Operation referencesFrom = operationService.get(reDto.getReferencesFrom()).orElse(null);
            if(referencesFrom!=null) {
                OperationReferences operationReferences = new OperationReferences(referencesFrom, referencesTo);
                operationReferences.setIsValid(reDto.isValid());
                // Each link is saved against its own source operation, with one service call per
                // source that was found.
                operationReferencesService.saveOperationReferences(referencesFrom, operationReferences);
            }
        }
        return true;
    }

    @Override
    public String getTypeName() {
        return OperationReferencesDTO.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(OperationReferencesDTO object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        // The message id is stored as a string here.
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("referencesTo", object.getReferencesTo());
        // Keyed by source id, so two ReferencesFromDTO entries with the same id collapse into one,
        // and the later entry's validity flag wins.
        Map<String, Boolean> referencesFrom = new HashMap<>();
        for(ReferencesFromDTO referencesFromDTO : object.getReferencesFrom()) {
            referencesFrom.put(referencesFromDTO.getReferencesFrom(), referencesFromDTO.isValid());
        }
        message.put("referencesFrom", referencesFrom);
        return message;
    }
}
