/*
 * Forwards a message bag to the MessageQueueService bean qualified "withAws", or passes it to that
 * service's fakeSendMessage when the sendmessages property is false. The property defaults to true
 * when unset. A real or fake send returns the same bag. A BackendMessagingErrorException from the
 * real send makes the method return null instead.
 */
package io.tellevan.UltimatePOS.integration;

import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.exception.BackendMessagingErrorException;
import io.tellevan.UltimatePOS.messages.service.MessageQueueService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BackendMessageService {

    private Logger LOGGER = LoggerFactory.getLogger(BackendMessageService.class.getName());
    private MessageQueueService messageQueueService;

    @Value("${io.tellevan.pos.sendmessages:true}")
    private boolean sendMessages;

    @Autowired
    @Qualifier("withAws")
    public void setMessageQueueService(MessageQueueService messageQueueService) {
        this.messageQueueService = messageQueueService;
    }

    public MessageBag sendMessageBackend(MessageBag messageBag) {

        if(sendMessages) {
            LOGGER.info(String.format("Enviando mensaje a SQS mensajes %d", messageBag.getQuantity()));
            try {
                messageQueueService.sendMessage(messageBag);
            } catch (BackendMessagingErrorException bmee) {
                // Null is how callers learn the bag was not delivered; the exception itself is
                // neither logged nor rethrown.
                return null;
            }
        } else {
            LOGGER.info("The system is configurated to not send messages to the bus");
            messageQueueService.fakeSendMessage(messageBag);
        }
        return messageBag;
    }

}
