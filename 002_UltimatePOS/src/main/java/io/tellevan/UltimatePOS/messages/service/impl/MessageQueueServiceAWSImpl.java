/*
 * Wraps an SQS client for the POS messaging layer: it creates, lists and deletes queues, sends
 * backend messages, and polls queues for incoming ones. The client is built once in the
 * constructor from static credentials in a fixed region, and methods that take a queue name
 * resolve it to a URL through that client before each request. Real and simulated sends stamp a
 * message id, sequence number and local send time onto each BackendMessage and persist it through
 * the injected MessageService, which must be set before any send. SDK failures during a send are
 * logged and rethrown as BackendMessagingErrorException, while lookups through getMyQueueUrl turn
 * a failed URL resolution into null.
 */
package io.tellevan.UltimatePOS.messages.service.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.domain.MessageStatus;
import io.tellevan.UltimatePOS.messages.exception.BackendMessagingErrorException;
import io.tellevan.UltimatePOS.messages.service.MessageQueueService;
import io.tellevan.UltimatePOS.messages.service.MessageService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service: constructor injection supplies the credential properties and
 * setter injection supplies MessageService afterwards.
 */
@Service
public class MessageQueueServiceAWSImpl implements MessageQueueService {

    private Logger logger = LoggerFactory.getLogger(MessageQueueServiceAWSImpl.class.getName());
    /**
     * One SQS client, created in the constructor and reused by every call; being final, it cannot
     * be replaced after construction.
     */
    final AmazonSQS sqs;
    private List<Message> messages;
    private MessageService messageService;
    private BackendMessage currentMessage;


    /**
     * Both sendMessage overloads and fakeSendMessage call save on this service, so it has to be
     * injected before any of them runs.
     */
    @Autowired
    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }



    /**
     * Spring resolves the cloud.aws.credentials.accessKey and secretKey properties once, at
     * construction, and wraps them in a static provider, so changed values take effect only when a
     * new bean is built.
     */
    public MessageQueueServiceAWSImpl(
            @Value("${cloud.aws.credentials.accessKey}") String accesKey,
            @Value("${cloud.aws.credentials.secretKey}") String secretKey
    ) {


        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accesKey, secretKey);
        // The region is fixed to US_WEST_2, so every queue created, listed, resolved or deleted
        // here lives in that region.
        sqs = AmazonSQSClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withRegion(Regions.US_WEST_2).build();

    }

    @Override
    public String createQueue(String newQueue) {

        logger.info("Creating a new Amazon SQS queue called {}", newQueue);
        CreateQueueRequest createQueueRequest = new CreateQueueRequest(newQueue);
        // Returns the queue URL rather than the name; the other methods still take names and look
        // the URL up again.
        return sqs.createQueue(createQueueRequest).getQueueUrl();
    }


    @Override
    public String createQueueFifo(String newQueue) {
        logger.info("Creating a new Amazon SQS FIFO queue called {}", newQueue);
        Map<String, String> attributes = new HashMap<String, String>();
        // A FIFO queue also needs a name ending in .fifo, the suffix that MessageServiceImpl
        // strips when it reads an id from a channel name.
        attributes.put("FifoQueue", "true");
        // Content-based deduplication makes SQS derive the deduplication id from a hash of the
        // body, so the send methods never set one themselves.
        attributes.put("ContentBasedDeduplication", "true");
        CreateQueueRequest createQueueRequest = new CreateQueueRequest(newQueue).withAttributes(attributes);
        return sqs.createQueue(createQueueRequest).getQueueUrl();
    }



    @Override
    public List<String> listQueues() {

        List<String> queues = new ArrayList<>();

        // Copies the URLs from a single listQueues call into a new list; the result holds URLs,
        // not bare queue names.
        for (final String queueUrl : sqs.listQueues().getQueueUrls()) {
            queues.add(queueUrl);
        }

        return queues;
    }

    @Override
    public void sendMessage(final BackendMessage m, String queueName) throws BackendMessagingErrorException {
        try {
            logger.info(">>> Sending a message to {}", queueName);
            // The queue URL is looked up by name on every send, which adds one extra SQS request
            // per message.
            final SendMessageRequest sendMessageRequest =
                    new SendMessageRequest(sqs.getQueueUrl(queueName).getQueueUrl(), m.getMessage());
            // FIFO queues require a message group id; because this value is a constant, all
            // messages sent to a given queue form one ordered group.
            sendMessageRequest.setMessageGroupId("messageGroup1");
            SendMessageResult sendMessageResult = sqs.sendMessage(sendMessageRequest);
            // SQS returns a sequence number only for FIFO queues; for a standard queue it is null,
            // and null is what gets stored.
            String sequenceNumber = sendMessageResult.getSequenceNumber();
            String messageId = sendMessageResult.getMessageId();
            m.setSequenceNumber(sequenceNumber);
            m.setMessageId(messageId);
            m.setSendTimeStamp(LocalDateTime.now());
            messageService.save(m);
            logger.info(">>> SendMessage succeed with messageId {}, sequence number {}", queueName, sequenceNumber);
        } catch (final AmazonServiceException ase) {
            logger.warn(String.format("Caught an AmazonServiceException, which means your request made it to Amazon SQS, but was rejected with an error response for some reason."));
            logger.warn("Error Message:    {}", ase.getMessage());
            logger.warn("HTTP Status Code: {}", ase.getStatusCode());
            logger.warn("AWS Error Code:   {}", ase.getErrorCode());
            logger.warn("Error Type:       {}", ase.getErrorType());
            logger.warn("Request ID:       {}", ase.getRequestId());
            throw new BackendMessagingErrorException(ase.getMessage());
        } catch (final AmazonClientException ace) {
            logger.warn(String.format("Caught an AmazonClientException, which means the client encountered a serious internal problem while trying to communicate with Amazon SQS, such as not being able to access the network."));
            logger.warn("Error Message: " + ace.getMessage());
            throw new BackendMessagingErrorException(ace.getMessage());
        }
    }

    /**
     * Sends the whole bag as one SQS message; getMessagePackage builds the body from the bag, and
     * its serialization is the source of the JsonProcessingException handled below.
     */
    @Override
    public void sendMessage(MessageBag messageBag) throws BackendMessagingErrorException {

        try {
            logger.info(String.format(">>> Sending a message to %s", messageBag.getChanel()));
            final SendMessageRequest sendMessageRequest =
                    new SendMessageRequest(sqs.getQueueUrl(messageBag.getChanel()).getQueueUrl(), messageBag.getMessagePackage());
            sendMessageRequest.setMessageGroupId("messageGroup1");
            SendMessageResult sendMessageResult = sqs.sendMessage(sendMessageRequest);
            String sequenceNumber = sendMessageResult.getSequenceNumber();
            String messageId = sendMessageResult.getMessageId();

            // Every message in the bag gets the same messageId and sequence number because they
            // travelled as a single SQS message, and the SENDED status takes them out of the
            // CREATED query that builds the next bag.
            for (BackendMessage m : messageBag.getMessages()) {
                m.setSequenceNumber(sequenceNumber);
                m.setMessageId(messageId);
                m.setSendTimeStamp(LocalDateTime.now());
                m.setStatus(MessageStatus.SENDED);
                messageService.save(m);
            }

            logger.info(String.format(">>> SendMessage succeed with messageId %s, sequence number %s", messageBag.getChanel(), sequenceNumber));
        } catch (final AmazonServiceException ase) {
            logger.warn(String.format("Caught an AmazonServiceException, which means your request made it to Amazon SQS, but was rejected with an error response for some reason."));
            logger.warn("Error Message:    {}", ase.getMessage());
            logger.warn("HTTP Status Code: {}", ase.getStatusCode());
            logger.warn("AWS Error Code:   {}", ase.getErrorCode());
            logger.warn("Error Type:       {}", ase.getErrorType());
            logger.warn("Request ID:       {}", ase.getRequestId());
            throw new BackendMessagingErrorException(ase.getMessage());
        } catch (final AmazonClientException ace) {
            logger.warn(String.format("Caught an AmazonClientException, which means the client encountered a serious internal problem while trying to communicate with Amazon SQS, such as not being able to access the network."));
            logger.warn("Error Message: {}", ace.getMessage());
            throw new BackendMessagingErrorException(ace.getMessage());

        } catch (JsonProcessingException ex) {
            logger.error("Error in serialization of the message Bag", ex);
            throw new BackendMessagingErrorException(ex.getMessage());
        }
    }


    /**
     * Marks a bag as sent without contacting SQS; the FAKE_SENDEND status and the non-null
     * messageId keep these messages out of later unsent-message queries.
     */
    @Override
    public void fakeSendMessage(MessageBag messageBag) {
        logger.info(String.format(">>> Marking messages as FAKE_SENDED", messageBag.getChanel()));


        // A single random id pair is shared by the whole bag, matching the real send, where the
        // bag is one SQS message.
        String fakeSequenceNumber = UUID.randomUUID().toString();
        String fakeMessageId = UUID.randomUUID().toString();

        for (BackendMessage m : messageBag.getMessages()) {
            m.setSequenceNumber(fakeSequenceNumber);
            m.setMessageId(fakeMessageId);
            m.setSendTimeStamp(LocalDateTime.now());
            m.setStatus(MessageStatus.FAKE_SENDEND);
            messageService.save(m);
        }

        logger.info(String.format(">>> SendMessage succeed with messageId %s, sequence number %s", "Simulate Sended", fakeSequenceNumber));
    }

    /**
     * Resolves the name through getMyQueueUrl, which yields null instead of throwing when the
     * lookup fails.
     */
    public void deleteQueue(String queueName) {
        logger.warn("Deleting the queue {}", queueName);
        sqs.deleteQueue(new DeleteQueueRequest(getMyQueueUrl(queueName)));
    }


    @Override
    public void deleteMessage(String queueName, final BackendMessage message) {

        // The sequenceNumber field is used as the receipt handle; loadMessage stores the receipt
        // handle in that field, so this lines up with messages obtained through loadMessage.
        String messageReceiptHandle = message.getSequenceNumber();
        sqs.deleteMessage(new DeleteMessageRequest(getMyQueueUrl(queueName), messageReceiptHandle));
    }

    /**
     * Only logs what it receives. Nothing is deleted, so
     * the messages become visible again after the queue's visibility timeout.
     */
    @Override
    public void readMessages(String queueName) {
        logger.info("Receiving messages from {}", queueName);
        // The request uses the default receive settings, under which SQS returns at most one
        // message per call.
        final ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(getMyQueueUrl(queueName));
        final List<Message> messages = sqs.receiveMessage(receiveMessageRequest).getMessages();
        for (final Message message : messages) {
            String msg = String.format("MessageInfo = MessageId: %s, ReceiptHandle: %s, MD5OfBody: %s ",
                    message.getMessageId(),
                    message.getReceiptHandle(),
                    message.getMD5OfBody());
            logger.info(msg);
            logger.info("MessageBody = {}", message.getBody());
            for (final Map.Entry<String, String> entry : message.getAttributes().entrySet()) {
                String.format("Attribute = Name: %s, Value: %s, MD5OfBody: %s ",
                        entry.getKey(),
                        entry.getValue());
            }

        }
        logger.info("...");
    }

    /**
     * Turns a queue name into its URL; any SdkClientException, including one for a queue that does
     * not exist, ends in a null return, so callers must check for null as loadMessage does.
     */
    private String getMyQueueUrl(String queueName) {
        try {
            return sqs.getQueueUrl(queueName).getQueueUrl();
        } catch (SdkClientException sce) {
            final SdkClientException asce = new SdkClientException(
                    String.format("error intentado obtener nombre de Queue <%s>, MessageQueueServiceAWSImpl.getMyQueueUrl() <%s>", queueName, sce.getMessage()));
            asce.setStackTrace(sce.getStackTrace());
            return null;
        }
    }

    @Override
    public BackendMessage loadMessage(String queueName) {
        // StringUtils.isEmpty treats null and "" alike, so both return null before any SQS request
        // is made.
        if (StringUtils.isEmpty(queueName)) {
            return null;
        }
        String realQueueName = getMyQueueUrl(queueName);
        if (realQueueName == null) {
            return null;
        }
        final ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(realQueueName);
        final List<Message> messages = sqs.receiveMessage(receiveMessageRequest).getMessages();
        final Iterator<Message> iterator = messages.iterator();

        // Only the first received message is converted; nothing is deleted here, so the message
        // becomes visible again once the visibility timeout expires.
        if (iterator.hasNext()) {
            Message message = iterator.next();

            BackendMessage newMessage = new BackendMessage();
            newMessage.setMessage(message.getBody());
            newMessage.setMessageId(message.getMessageId());
            // The receipt handle is kept in sequenceNumber so that deleteMessage can hand it back
            // to SQS later.
            newMessage.setSequenceNumber(message.getReceiptHandle());
            // The MD5 of the body fills the deduplication id, which fits the content-based
            // deduplication set up for FIFO queues.
            newMessage.setDeduplicationId(message.getMD5OfBody());

            return newMessage;
        }

        return null;
    }

    @Override
    public BackendMessage getCurrentMessage() {
        return this.currentMessage;
    }
}
