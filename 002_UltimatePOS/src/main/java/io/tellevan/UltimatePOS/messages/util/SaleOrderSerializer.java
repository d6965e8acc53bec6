/*
 * Extends OperationSerializer for SaleOrder operations. The parent handles the shared operation
 * fields, and this class adds requestMessage and the optional requestType. Saving goes through the
 * inherited operationService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.SaleOrder;
import io.tellevan.UltimatePOS.domain.enumeration.OperationRequestType;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class SaleOrderSerializer extends OperationSerializer implements DomainObjectSerializer<Operation>
{

    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage)
    {

        // The cast assumes the parent built a SaleOrder from this message. requestMessage is
        // copied as-is, so it is null when absent, while requestType is parsed only when present.
        SaleOrder buyOrder = (SaleOrder) super.deserializeMessage(serializedMessage);
        buyOrder.setRequestMessage((String) serializedMessage.get("requestMessage"));
        if (serializedMessage.get("requestType") != null)
        {
            buyOrder.setRequestType(OperationRequestType.valueOf((String) serializedMessage.get("requestType")));
        }
        return buyOrder;
    }

    @Override
    public Map<String, Object> intermediateMessage(Operation operation,
            MessageAction messageAction, UUID uuid)
    {
        Map<String, Object> intermediateMessage = super.intermediateMessage(operation, messageAction, uuid);

        SaleOrder saleOrder = (SaleOrder) operation;
        intermediateMessage.put("requestMessage", saleOrder.getRequestMessage());
        // requestType is written as its enum name, which valueOf in deserializeMessage turns back
        // into the constant.
        if (saleOrder.getRequestType() != null)
        {
            intermediateMessage.put("requestType", saleOrder.getRequestType().name());
        }
        return intermediateMessage;
    }

    @Override
    public Boolean saveDeserializedObject(Operation operation)
    {
        SaleOrder saleOrder = (SaleOrder) operation;
        // The cast only narrows the type; a non-SaleOrder operation throws ClassCastException
        // before anything is saved.
        operationService.saveObjectFromMessage(saleOrder);
        return Boolean.TRUE;
    }
}
