/*
 * Converts account operations to and from message maps, adding the waiter and dining table
 * references on top of what OperationSerializer handles. On the way out, each reference is written
 * as a nested map that holds only its uuid. On the way in, those uuids are resolved through the
 * user and dining table services, and a placeholder object stands in when the lookup finds
 * nothing.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.DinningTableService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountSerializer extends OperationSerializer implements DomainObjectSerializer<Operation>{
    
    private DinningTableService dinningTableService;

    @Autowired
    public void setDinningTableService(DinningTableService dinningTableService) {
        this.dinningTableService = dinningTableService;
    }

    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage) {
        // The cast assumes the parent built an Account for this message type; any other Operation
        // subtype here throws ClassCastException.
        Account credit = (Account) super.deserializeMessage(serializedMessage);
        credit.setWaiter((User) this.softHydrateObject("waiter", userService, serializedMessage, User.class));
        credit.setDinningTable((DinningTable) this.softHydrateObject("dinningTable", dinningTableService, serializedMessage, DinningTable.class));
        return credit;
    }

    @Override
    public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
        Map<String, Object> intermediateMessage = super.intermediateMessage(operation, messageAction, uuid);
        Account credit = (Account) operation;
        // A null waiter or table is skipped, so its key is absent from the message and
        // deserializeMessage later leaves that field null.
        this.addIdFromObject(intermediateMessage, credit.getWaiter(), "waiter", User.class);
        this.addIdFromObject(intermediateMessage, credit.getDinningTable(), "dinningTable", DinningTable.class);
        return intermediateMessage;
    }

    @Override
    public Boolean saveDeserializedObject(Operation operation) {
        this.operationService.saveObjectFromMessage(operation);
        return Boolean.TRUE;
    }
    
}
