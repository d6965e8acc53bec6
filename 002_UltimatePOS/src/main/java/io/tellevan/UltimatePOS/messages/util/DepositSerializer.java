/*
 * Adds the supervisor relation to the operation serializer for deposits. The parent handles the
 * common operation fields, and this class casts to Deposit to read or write the supervisor as a
 * user id. Incoming deposits are saved through operationService.saveObjectFromMessage.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Deposit;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DepositSerializer extends OperationSerializer implements DomainObjectSerializer<Operation>{
	
	@Override
	public Operation deserializeMessage(Map<String, Object> serializedMessage) {
		Operation operation = super.deserializeMessage(serializedMessage);
		
		// The cast assumes the parent built a Deposit for this message; otherwise a
		// ClassCastException is thrown.
		Deposit deposit = (Deposit)operation;
		User user = (User)softHydrateObject("supervisor", this.userService, serializedMessage, User.class);
		deposit.setSupervisor(user);
		
		return deposit;
	}
	
	@Override
	public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
		Map<String, Object> intermediateMessage = super.intermediateMessage(operation,messageAction,uuid);
		Deposit deposit = (Deposit)operation;
		addIdFromObject(intermediateMessage, deposit.getSupervisor(), "supervisor", User.class);
		return intermediateMessage;
	}
	
	@Override
	public Boolean saveDeserializedObject(Operation operation) {
		operationService.saveObjectFromMessage(operation);
		// Reports success whenever the service call returns without throwing.
		return Boolean.TRUE;
	}
	
}
