/*
 * CRUD service for BackendMessage that adds lookups of unsent messages and their channels, plus
 * packing messages into a MessageBag.
 */
package io.tellevan.UltimatePOS.messages.service;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.service.CrudService;

import java.util.List;

public interface MessageService extends CrudService<BackendMessage, String> {

    List<BackendMessage> getUnsendMessagesByChanel(String chanel);

    List<String> getChanels();

    MessageBag createMessageBag(final String chanel);

    MessageBag createSingleMesageBack(BackendMessage message);
}
