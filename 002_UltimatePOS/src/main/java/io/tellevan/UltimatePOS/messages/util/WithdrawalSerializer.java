/*
 * Extends the generic operation serializer for withdrawals, adding the supervisor link on both the
 * outgoing and incoming side and storing results through operationService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class WithdrawalSerializer extends OperationSerializer implements DomainObjectSerializer<Operation> {


    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage){
        // super.deserializeMessage must yield a Withdrawal for this message, or the cast throws
        // ClassCastException. The supervisor is then resolved with softHydrateObject.
        Withdrawal deposit = (Withdrawal) super.deserializeMessage(serializedMessage);
        deposit.setSupervisor((User) softHydrateObject("supervisor", userService, serializedMessage, User.class));
        return deposit;
    }


    @Override
    public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
        Map<String, Object> intermediateMessage = super.intermediateMessage(operation, messageAction, uuid);
        // The operation passed in must also be a Withdrawal. The base message from
        // OperationSerializer is extended in place with the supervisor id.
        Withdrawal deposit = (Withdrawal) operation;
        addIdFromObject(intermediateMessage, deposit.getSupervisor(), "supervisor", User.class);
        return intermediateMessage;
    }

    @Override
    public Boolean saveDeserializedObject(Operation operation) {
        operationService.saveObjectFromMessage(operation);
        return Boolean.TRUE;
    }
}
