/*
 * Contract for turning a serialized domain entity and an action into stored BackendMessage
 * records. The overloads differ in where destinations come from: the entity itself, a separate
 * destination object, an explicit channel list, or enterprises whose channels receive it.
 */
package io.tellevan.UltimatePOS.messages.service;

import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.domain.SerializedEntityDestination;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;

public interface MessageCreatorService {

    BackendMessage createBackendMessageLocal(SerializedEntity object, MessageAction action);

    BackendMessage createBackendMessage(SerializedEntityDestination object, MessageAction action);

    BackendMessage createBackendMessage(SerializedEntity object, MessageAction action, List<Channel> channels);

    BackendMessage createBackendMessage(SerializedEntity object, MessageAction action, SerializedEntityDestination serializedEntityDestination);

    BackendMessage createBackendMessageCatalog(SerializedEntity list, MessageAction action, List<Enterprise> enterprises);
}
