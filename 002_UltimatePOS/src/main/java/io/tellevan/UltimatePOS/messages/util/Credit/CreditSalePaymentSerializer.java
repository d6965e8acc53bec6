/*
 * Extends the shared operation message handling with a credit sale payment's link to its credit,
 * kept as a UUID string under creditUUID. Both directions first run OperationSerializer's version
 * and then cast the Operation to CreditSalePayment, so they must only receive payments of that
 * type. Saving picks between two OperationService methods depending on whether the payment names a
 * credit.
 */
package io.tellevan.UltimatePOS.messages.util.Credit;

import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.util.DomainObjectSerializer;
import io.tellevan.UltimatePOS.messages.util.OperationSerializer;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CreditSalePaymentSerializer extends OperationSerializer implements DomainObjectSerializer<Operation> {
    Logger LOGGER = LoggerFactory.getLogger(CreditSalePaymentSerializer.class);

    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage) {
        // The cast throws ClassCastException unless the base deserializer built a
        // CreditSalePayment for this message.
        CreditSalePayment creditSalePayment = (CreditSalePayment) super.deserializeMessage(serializedMessage);
        // The credit is kept as the raw string with no lookup; a missing key sets it to null,
        // which sends the payment down the common save path.
        creditSalePayment.setCredit((String) serializedMessage.get("creditUUID"));
        return creditSalePayment;
    }

    @Override
    public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
        Map<String, Object> intermediateMessage = super.intermediateMessage(operation, messageAction, uuid);
        CreditSalePayment creditSalePayment = (CreditSalePayment) operation;
        intermediateMessage.put("creditUUID", creditSalePayment.getCredit());

        return intermediateMessage;
    }

    @Override
    public Boolean saveDeserializedObject(Operation operation) {
        CreditSalePayment creditSalePayment  = (CreditSalePayment) operation;
        // A payment tied to a credit goes through savePaymentDeserializer instead of the common
        // save; both paths return true.
        if(creditSalePayment.getCredit() != null) {
            operationService.savePaymentDeserializer(creditSalePayment);
            return true;
        }

        // the payment is not related to the credit so a common save can be done.
        operationService.saveObjectFromMessage(creditSalePayment);
        return true;
    }

}
