/*
 * Turns a pair of cash-out UUIDs into a message map and back, then links a partial cash-out to a
 * global one on the receiving side. intermediateMessage writes "partial" and "global" as UUID
 * strings, the exact form deserializeMessage parses, and the DTO that deserializeMessage returns
 * is what saveDeserializedObject takes. Saving loads both cash-outs through CashOutService, sets
 * the global one as the partial's general cash-out and stores only the partial.
 */
package io.tellevan.UltimatePOS.messages.util.CashOut;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.dto.CashOut.AssignGlobalCashOutDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.util.BaseSerializer;
import io.tellevan.UltimatePOS.messages.util.DomainObjectSerializer;
import io.tellevan.UltimatePOS.service.CashOutService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AssignGlobalCashOutSerializer extends BaseSerializer<AssignGlobalCashOutDTO> implements DomainObjectSerializer<AssignGlobalCashOutDTO> {

    private static Logger LOGGER = LoggerFactory.getLogger(AssignGlobalCashOutSerializer.class.getName());

    private CashOutService cashOutService;

    @Autowired
    public void setCashOutService(CashOutService cashOutService) {
        this.cashOutService = cashOutService;
    }

    @Override
    public AssignGlobalCashOutDTO deserializeMessage(Map<String, Object> deserializedMessage) {
        AssignGlobalCashOutDTO assign = new AssignGlobalCashOutDTO();
        // A missing key yields null, and UUID.fromString then throws NullPointerException. A
        // malformed string throws IllegalArgumentException, so in either case no DTO is returned.
        assign.setPartial(UUID.fromString((String) deserializedMessage.get("partial")));
        assign.setGlobal(UUID.fromString((String) deserializedMessage.get("global")));
        return assign;
    }

    @Override
    public Boolean saveDeserializedObject(AssignGlobalCashOutDTO object) {
        // Both lookups run before either null check. The partial is reported first, and on any
        // false return nothing is saved.
        CashOut cashOut = cashOutService.get(object.getPartial().toString()).orElse(null);
        CashOut global = cashOutService.get(object.getGlobal().toString()).orElse(null);

        if (cashOut == null) {
            LOGGER.warn("AssignGlobalCashOutSerializer, No existe el cashOut parcial con uuid: " + object.getPartial().toString());
            return false;
        }

        if (global == null) {
            LOGGER.warn("AssignGlobalCashOutSerializer, No existe el cashOut global con uuid: " + object.getGlobal().toString());
            return false;
        }
        // Only the partial cash-out is changed and saved; the global one is left as loaded.
        cashOut.setGeneralCashOut(global);
        cashOutService.saveObjectFromMessage(cashOut);
        return true;
    }

    @Override
    public String getTypeName() {
        return AssignGlobalCashOutDTO.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(AssignGlobalCashOutDTO object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("partial", object.getPartial().toString());
        message.put("global", object.getGlobal().toString());
        return message;
    }
}
