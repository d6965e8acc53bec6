/*
 * Adds a credit's account reference to the shared operation message handling. Outgoing messages
 * carry the account through addIdFromObject under creditAccount, incoming ones rebuild it with
 * softHydrateObject, and every other field comes from OperationSerializer.
 */
package io.tellevan.UltimatePOS.messages.util.Credit;

import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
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
public class CreditSerializer extends OperationSerializer implements DomainObjectSerializer<Operation> {
    Logger LOGGER = LoggerFactory.getLogger(CreditSerializer.class);

    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage) {
        // The cast needs the base deserializer to have produced a Credit; any other Operation type
        // throws ClassCastException.
        Credit credit = (Credit) super.deserializeMessage(serializedMessage);
        // The account is rebuilt through operationService rather than a dedicated account service,
        // with CreditAccount given as the expected class.
        credit.setCreditAccount((CreditAccount) softHydrateObject("creditAccount", operationService, serializedMessage, CreditAccount.class));
        return credit;
    }

    @Override
    public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
        Map<String, Object> intermediateMessage = super.intermediateMessage(operation, messageAction, uuid);
        Credit credit = (Credit) operation;
        addIdFromObject(intermediateMessage, credit.getCreditAccount(), "creditAccount", CreditAccount.class);
        return intermediateMessage;
    }

    @Override
    public Boolean saveDeserializedObject(Operation operation) {
        // Every credit takes the common save path; only credit sale payments branch to a separate
        // one.
        operationService.saveObjectFromMessage(operation);
        return Boolean.TRUE;
    }
}
