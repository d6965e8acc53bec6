/*
 * Extends the third-party serializer for commission agents by adding the commission percentage in
 * both directions. The parent handles all the shared fields, and this class reports its own type
 * name.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class CommissionAgentSerializer extends ThirdPartieSerializer implements DomainObjectSerializer<ThirdPartie>{

    @Override
    public ThirdPartie deserializeMessage(Map<String, Object> deserializedMessage) {
        // Relies on the parent returning a ComissionAgent for this message; any other ThirdPartie
        // subtype fails the cast with ClassCastException.
        ComissionAgent comissionAgent = (ComissionAgent)super.deserializeMessage(deserializedMessage);
        // The percentage is parsed without a presence check, so an absent key passes null to
        // parseObjectIntoBigDecimal.
        comissionAgent.setComissionPercentage(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("comissionPercentage")));
        return comissionAgent;
    }

    @Override
    public Map<String, Object> intermediateMessage(ThirdPartie thirdPartie, MessageAction messageAction, UUID uuid) {
        Map<String,Object> intermediateMessage = super.intermediateMessage(thirdPartie,messageAction,uuid);
        ComissionAgent comissionAgent = (ComissionAgent)thirdPartie;
        intermediateMessage.put("comissionPercentage",comissionAgent.getComissionPercentage());
        return intermediateMessage;
    }


    @Override
    public String getTypeName() {
        return ComissionAgent.class.getName();
    }
    
}
