/*
 * A second MessageQueueService, registered as noAws, that sends plain string payloads through
 * Spring Cloud AWS's QueueMessagingTemplate, built on the injected AmazonSQSAsync client.
 * sendMessage stores the BackendMessage through MessageService and then sends its body, without
 * writing any SQS message ID or sequence number back onto it. Both queue-creation methods return
 * null without contacting SQS, and every other operation throws UnsupportedOperationException.
 */
package io.tellevan.UltimatePOS.messages.service.impl;

import com.amazonaws.services.sqs.AmazonSQSAsync;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.service.MessageQueueService;
import io.tellevan.UltimatePOS.messages.service.MessageService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.aws.messaging.core.QueueMessagingTemplate;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Service;

@Service( "noAws")
public class  MessageQueueServiceImpl implements MessageQueueService {

    private QueueMessagingTemplate queueMessagingTemplate;
    private MessageService messageService;

    @Autowired
    public MessageQueueServiceImpl(AmazonSQSAsync amazonSqs) {
        this.queueMessagingTemplate = new QueueMessagingTemplate(amazonSqs);
    }

    @Autowired
    public void setMessageService(MessageService messageService) {

        this.messageService = messageService;
    }


    /**
     * The template resolves queueName as a logical queue name to its URL. It also maps these two
     * headers onto the SQS message group ID and deduplication ID that a FIFO queue needs.
     */
    public void send(String message, String queueName) {

        Map<String, Object> headers = new HashMap<>();
        headers.put("message-group-id", "my-application");
        // A fresh random deduplication ID per call means SQS never treats two sends as duplicates,
        // even with identical bodies, unlike content-based deduplication.
        headers.put("message-deduplication-id", UUID.randomUUID().toString());

        queueMessagingTemplate.send(queueName, MessageBuilder.withPayload(message).copyHeaders(headers).build());
    }

    @Override
    public void sendMessage(BackendMessage message, String queueName) {

        // The message is saved before the send, so if the send throws, the stored record already
        // exists with no send confirmation.
        messageService.save(message);
        this.send(message.getMessage(), queueName);
    }

    @Override
    public BackendMessage getCurrentMessage() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null instead of a queue URL; no queue is created.
     */
    @Override
    public String createQueue(String newQueue) {
        return null;
    }

    @Override
    public String createQueueFifo(String newQueue) {
        return null;
    }

    @Override
    public void readMessages(String queueName) {
         throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<String> listQueues() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BackendMessage loadMessage(String newQueue)  {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteMessage(String newQueue, BackendMessage message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendMessage(MessageBag messageBag) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fakeSendMessage(MessageBag messageBag)   {
        throw new UnsupportedOperationException("Not supported yet.");

    }
}
