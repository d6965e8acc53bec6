package io.tellevan.UltimatePOS.integration;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;

/**
 * Mechanisum to send information to other services
 */
public interface Gateway {

    /**
     * Two overloads: one takes a whole bag, the other a single message.
     */
    public void send(MessageBag messageBag);
    public void send(BackendMessage message);

}
