/*
 * Contract for queue-based message transport: sending single messages or bags, reading and
 * deleting messages on named queues, creating standard and FIFO queues, and parsing message text
 * into a BackendMessage.
 */
package io.tellevan.UltimatePOS.messages.service;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.exception.BackendMessagingErrorException;

import java.util.List;

public interface  MessageQueueService {

    /**
     * Send failures surface as the checked BackendMessagingErrorException.
     */
    void sendMessage(BackendMessage message, final String queueName) throws BackendMessagingErrorException;

    void sendMessage(MessageBag messageBag) throws BackendMessagingErrorException;

    void readMessages(final String queueName);

    List<String> listQueues();

    String createQueue(final String queueName);

    String createQueueFifo(final String queueName);

    void deleteMessage(final String queueName,final BackendMessage message);

    BackendMessage loadMessage(final String message);

    BackendMessage getCurrentMessage();

    void fakeSendMessage(MessageBag messageBag);
}
