/*
 * Extends the operation serializer for buy orders, adding the request message text and an optional
 * request type to the fields the parent class writes and reads. Each method first delegates to
 * OperationSerializer or works from the Operation it receives, and then casts to BuyOrder. Every
 * Operation handled here must therefore really be a BuyOrder, or a ClassCastException follows.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.enumeration.OperationRequestType;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class BuyOrderSerializer extends OperationSerializer implements DomainObjectSerializer<Operation>{

    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage) {
        BuyOrder buyOrder = (BuyOrder) super.deserializeMessage(serializedMessage);
        buyOrder.setRequestMessage( (String) serializedMessage.get("requestMessage") );
        // requestType is optional on both sides; when present, it must be an exact
        // OperationRequestType constant name, as name() writes it.
        if( serializedMessage.get( "requestType" ) != null ) buyOrder.setRequestType( OperationRequestType.valueOf( ( String ) serializedMessage.get( "requestType" ) ));
        return buyOrder;
    }

    @Override
    public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
        Map<String, Object> intermediateMessage = super.intermediateMessage(operation, messageAction, uuid);
        BuyOrder buyOrder = (BuyOrder) operation;
        intermediateMessage.put("requestMessage", buyOrder.getRequestMessage());
        if( buyOrder.getRequestType() != null ) intermediateMessage.put("requestType", buyOrder.getRequestType().name());
        return intermediateMessage;
    }

    @Override
    public Boolean saveDeserializedObject(Operation operation) {
        BuyOrder buyOrder = (BuyOrder) operation;
        // Persists through the operationService inherited from OperationSerializer, then reports
        // success.
        operationService.saveObjectFromMessage(buyOrder);
        return Boolean.TRUE;
    }

}
