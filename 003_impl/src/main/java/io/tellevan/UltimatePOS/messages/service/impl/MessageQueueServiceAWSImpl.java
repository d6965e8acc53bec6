/*
 * Sends, receives and deletes messages on Amazon SQS FIFO queues through one client built in the
 * constructor, and records sent messages through the injected MessageService. A send resolves the
 * queue URL by name and posts the body under one fixed message group. It then copies the returned
 * message ID and sequence number, plus the send time, onto the BackendMessage or messages and
 * saves them. SDK failures are logged and rethrown as BackendMessagingErrorException. loadMessage
 * turns one received SQS message into a BackendMessage that deleteMessage can later remove, and
 * the fake send path stamps random IDs without contacting SQS.
 */
package io.tellevan.UltimatePOS.messages.service.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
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

import io.tellevan.UltimatePOS.config.FifoSqsConfiguration;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.aws.core.region.RegionProvider;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name withAws, separate from the noAws implementation, so both can
 * exist in the same context and be told apart by name.
 */
@Service("withAws")
public class MessageQueueServiceAWSImpl implements MessageQueueService {

    private Logger LOGGER = LoggerFactory.getLogger(MessageQueueServiceAWSImpl.class.getName());

    /**
     * The one SQS client, built once in the constructor and shared by every queue operation here.
     */
    final AmazonSQS sqs;

    private List<Message> messages;
    private MessageService messageService;

    private BackendMessage currentMessage;

    /**
     * Optional injection, so the field stays null when no such bean exists.
     */
    @Autowired( required = false)
    private AWSCredentialsProvider awsCredentialsProvider;

    @Autowired(required = false)
    private RegionProvider regionProvider;

    /**
     * Setter injection; every send path calls messageService.save, so this must be set before any
     * message is sent.
     */
    @Autowired
    public void setMessageService(MessageService messageService) {

        this.messageService = messageService;
    }

    /**
     * The client takes credentials only from these two properties and targets US_WEST_2, or the
     * endpoint that cloud.aws.sqs.endpoint names when it is set, whatever the injected providers hold.
     */
    public MessageQueueServiceAWSImpl(@Value("${cloud.aws.credentials.accessKey}") String accesKey,
                                      @Value("${cloud.aws.credentials.secretKey}") String secretKey,
                                      @Value("${cloud.aws.sqs.endpoint:}") String endpoint) {

        // Static credentials made from the two properties alone.
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accesKey, secretKey);
        sqs = FifoSqsConfiguration.withRegionOrEndpoint(AmazonSQSClientBuilder.standard()
            .withCredentials(new AWSStaticCredentialsProvider(awsCreds)), endpoint)
            .build();

    }

    @Override
    public String createQueue(String newQueue) {

        // SQS requires a FIFO queue name to end with .fifo; the name is passed through unchanged,
        // so a name without that suffix makes the call fail.
        System.out.println("Creating a new Amazon SQS FIFO queue called " + newQueue + ".\n");

        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("FifoQueue", "true");
        // With content-based deduplication SQS derives the deduplication ID from a SHA-256 hash of
        // the body. The send methods therefore need not set one, and identical bodies sent within
        // the five-minute deduplication interval are delivered only once.
        attributes.put("ContentBasedDeduplication", "true");

        CreateQueueRequest createQueueRequest = new CreateQueueRequest(newQueue).
                                                withAttributes(attributes);
        // Returns the URL of the queue; if a queue with that name and the same attributes already
        // exists, SQS returns its URL instead of failing.
        return sqs.createQueue(createQueueRequest).getQueueUrl();
    }

    /**
     * createQueue already makes a FIFO queue with content-based deduplication.
     */
    @Override
    public String createQueueFifo(String newQueue) {
        return createQueue(newQueue);
    }

    /**
     * Lista las queues
     */
    public List<String> listQueues() {

        // Holds full queue URLs as SQS returns them, not bare queue names.
        List<String> queues = new ArrayList<>();

        for (final String queueUrl : sqs.listQueues().getQueueUrls()) {
            queues.add(queueUrl);
        }

        return queues;
    }

    @Override
    public void sendMessage(BackendMessage m, String queueName) throws BackendMessagingErrorException {

        try {

            LOGGER.info(String.format(">>> Sending a message to %s", queueName));

            // The URL is looked up by name on every call. An unknown name makes getQueueUrl throw
            // QueueDoesNotExistException, an AmazonServiceException, so it ends in the first
            // catch.
            SendMessageRequest sendMessageRequest = new SendMessageRequest(sqs.getQueueUrl(queueName).getQueueUrl(), m.getMessage());
            // A FIFO send must carry a group ID. Using one constant group puts every message of
            // the queue in a single ordered stream, so SQS delivers them strictly in send order.
            sendMessageRequest.setMessageGroupId("messageGroup1");

            SendMessageResult sendMessageResult = sqs.sendMessage(sendMessageRequest);
            String sequenceNumber = sendMessageResult.getSequenceNumber();
            String messageId = sendMessageResult.getMessageId();

            // These fields are written and saved only after SQS accepted the message, so a
            // rejected send leaves the message unsaved.
            m.setSequenceNumber(sequenceNumber);
            m.setMessageId(messageId);
            m.setSendTimeStamp(LocalDateTime.now());

            messageService.save(m);

            LOGGER.info(String.format( ">>> SendMessage succeed with messageId %s, sequence number %s",  messageId, sequenceNumber) );

        } catch (AmazonServiceException ase) {

            LOGGER.warn(String.format("Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon SQS, but was rejected with an error response"
                    + " for some reason."));

            LOGGER.warn("Error Message:    " + ase.getMessage());
            LOGGER.warn("HTTP Status Code: " + ase.getStatusCode());
            LOGGER.warn("AWS Error Code:   " + ase.getErrorCode());
            LOGGER.warn("Error Type:       " + ase.getErrorType());
            LOGGER.warn("Request ID:       " + ase.getRequestId());

            // Only the SDK message text is carried on; status code, error code and request ID
            // appear only in the warnings above.
            throw new BackendMessagingErrorException(ase.getMessage());

        } catch (AmazonClientException ace) {

            // Reached only for client-side failures. AmazonServiceException extends
            // AmazonClientException and is caught first; swapping the two catches would make the
            // first one unreachable and fail to compile.
            LOGGER.warn(String.format("Caught an AmazonClientException, which means the client encountered "
                    + "a serious internal problem while trying to communicate"
                    + " with Amazon SQS, such as not being able to access the"
                    + " network."));

            LOGGER.warn("Error Message: " + ace.getMessage());

            throw new BackendMessagingErrorException(ace.getMessage());
        }

    }

    @Override
    public void sendMessage(MessageBag messageBag) throws BackendMessagingErrorException {

        try {

            LOGGER.info(String.format(">>> Sending a message to %s", messageBag.getChanel()));

            // The whole bag travels as one SQS message whose body is the serialized package from
            // getMessagePackage. That call can throw JsonProcessingException before anything is
            // sent.
            SendMessageRequest sendMessageRequest = new SendMessageRequest(sqs.getQueueUrl(messageBag.getChanel()).getQueueUrl(),
                    messageBag.getMessagePackage());

            sendMessageRequest.setMessageGroupId("messageGroup1");

            SendMessageResult sendMessageResult = sqs.sendMessage(sendMessageRequest);
            String sequenceNumber = sendMessageResult.getSequenceNumber();
            String messageId = sendMessageResult.getMessageId();

            // Because the bag went out as one SQS message, every BackendMessage in it gets the
            // same message ID and sequence number. Each is marked SENDED, and each takes its own
            // now() timestamp.
            for(BackendMessage m: messageBag.getMessages()) {
                // marcar mensaje como enviado
                m.setSequenceNumber(sequenceNumber);
                m.setMessageId(messageId);
                m.setSendTimeStamp(LocalDateTime.now());
                m.setStatus(MessageStatus.SENDED);
                messageService.save(m);
            }

            LOGGER.info(String.format( ">>> SendMessage succeed with messageId %s, sequence number %s",  messageId, sequenceNumber) );

        } catch (AmazonServiceException ase) {

            LOGGER.warn(String.format("Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon SQS, but was rejected with an error response"
                    + " for some reason."));

            LOGGER.warn("Error Message:    " + ase.getMessage());
            LOGGER.warn("HTTP Status Code: " + ase.getStatusCode());
            LOGGER.warn("AWS Error Code:   " + ase.getErrorCode());
            LOGGER.warn("Error Type:       " + ase.getErrorType());
            LOGGER.warn("Request ID:       " + ase.getRequestId());

            throw new BackendMessagingErrorException(ase.getMessage());

        } catch (AmazonClientException ace) {

            LOGGER.warn(String.format("Caught an AmazonClientException, which means the client encountered "
                    + "a serious internal problem while trying to communicate"
                    + " with Amazon SQS, such as not being able to access the"
                    + " network."));

            LOGGER.warn("Error Message: " + ace.getMessage());

            throw new BackendMessagingErrorException(ace.getMessage());
        }
        catch (JsonProcessingException ex) {

            // Serialization fails before the send, so no message of the bag is marked or saved.
            LOGGER.error(String.format("Error in serialization of the message Bag") );

            throw new BackendMessagingErrorException(ex.getMessage());
        }

    }

    @Override
    public void fakeSendMessage(MessageBag messageBag)   {

            LOGGER.info(String.format(">>> Marking messages as FAKE_SENDED", messageBag.getChanel()));

            // Two independent random UUIDs fill the ID fields so the saved records carry non-empty
            // values. All messages of the bag share the same pair.
            String fakeSequenceNumber = UUID.randomUUID().toString();
            String fakeMessageId = UUID.randomUUID().toString();

            for(BackendMessage m: messageBag.getMessages()) {
                // marcar mensaje como enviado (simulado)
                m.setSequenceNumber(fakeSequenceNumber);
                m.setMessageId(fakeMessageId);
                m.setSendTimeStamp(LocalDateTime.now());
                // This status keeps simulated sends distinguishable from messages that really
                // reached SQS.
                m.setStatus(MessageStatus.FAKE_SENDEND);
                messageService.save(m);
            }

            LOGGER.info(String.format( ">>> SendMessage succeed with messageId %s, sequence number %s",  "Simulate Sended", fakeSequenceNumber) );
    }

    /**
     * Delete a queue
     *
     * @param queueName
     */
    public void deleteQueue(String queueName) {

       LOGGER.warn(String.format("Deleting the queue %s", queueName));

       // Deleting a queue also removes all its messages, and SQS rejects creating a queue with the
       // same name for about 60 seconds afterwards.
       sqs.deleteQueue(new DeleteQueueRequest(sqs.getQueueUrl(queueName).getQueueUrl()));
    }

    /**
     * Expects a BackendMessage produced by loadMessage; a message produced by the send paths holds
     * a real SQS sequence number in that field, not a receipt handle.
     */
    public void deleteMessage(String queueName, BackendMessage message) {

        // the sequence number holds the receipt handle for loaded messages
        String messageReceiptHandle = message.getSequenceNumber();
        // Unless this deletion happens, a received message becomes visible again once its
        // visibility timeout ends and is delivered again.
        sqs.deleteMessage(new DeleteMessageRequest(sqs.getQueueUrl(queueName).getQueueUrl(), messageReceiptHandle));
    }

    /**
     * Read from queue
     *
     * @param queueName
     */
    public void readMessages(String queueName) {

        // Only prints what it receives; nothing is returned, saved or deleted, so the messages
        // reappear after their visibility timeout.
        System.out.println("Receiving messages from " + queueName + ".\n");

        // A ReceiveMessageRequest without an explicit maximum returns at most one message per
        // call.
        final ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(getMyQueueUrl(queueName));
        List<Message> messages = sqs.receiveMessage(receiveMessageRequest).getMessages();

        for (final Message message : messages) {
            System.out.println("Message");
            System.out.println("  MessageId:     " + message.getMessageId());
            System.out.println("  ReceiptHandle: " + message.getReceiptHandle());
            System.out.println("  MD5OfBody:     " + message.getMD5OfBody());
            System.out.println("  Body:          " + message.getBody());

            // SQS returns system attributes only for the names the request asks for, and this
            // request names none.
            for (final Map.Entry<String, String> entry : message.getAttributes().entrySet()) {
                System.out.println("Attribute");
                System.out.println("  Name:  " + entry.getKey());
                System.out.println("  Value: " + entry.getValue());
            }
        }
        System.out.println();
    }

    /**
     * Returns the queue URL, or null when the lookup throws an SdkClientException. The failure is
     * only logged, so each caller has to check for null.
     */
    private String  getMyQueueUrl( String queueName) {
        try {
            return sqs.getQueueUrl(queueName).getQueueUrl();
        }
        catch (SdkClientException sce) {
            SdkClientException asce =  new SdkClientException( String.format( "error intentado obtener nombre de Queue <%s>, MessageQueueServiceAWSImpl.getMyQueueUrl() <%s>",
                    queueName, sce.getMessage()));

            asce.setStackTrace(sce.getStackTrace());

            LOGGER.warn(String.format( "error intentado obtener nombre de Queue, MessageQueueServiceAWSImpl.getMyQueueUrl() <%s>, revise su coneccion a internet <%s>",
                    queueName, sce.getMessage()));

            return null;
        }

    }

    /**
     * Returns null in two cases: the URL lookup failed, or the receive returned no message. The
     * received message stays in the queue, hidden only for its visibility timeout, until
     * deleteMessage is called with the returned BackendMessage.
     */
    @Override
    public BackendMessage loadMessage(String queueName)  {

        String realQueueName = getMyQueueUrl(queueName);

        if (  realQueueName == null) {

            return null;
        }

        final ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(realQueueName);
        List<Message> messages = sqs.receiveMessage(receiveMessageRequest).getMessages();

        // Returns on the first iteration, so at most one received message is converted.
        for ( Iterator i = messages.iterator(); i.hasNext(); ) {
            Message message = (Message) i.next();
            BackendMessage newMessage = new BackendMessage();
            newMessage.setMessage(  message.getBody());
            newMessage.setMessageId( message.getMessageId());
            // The receipt handle goes into the sequence number field and the body's MD5 into the
            // deduplication ID; deleteMessage reads the handle back from here.
            newMessage.setSequenceNumber( message.getReceiptHandle());
            newMessage.setDeduplicationId( message.getMD5OfBody());
            return newMessage;
        }
        return null;
    }

    @Override
    public BackendMessage getCurrentMessage() {
        return currentMessage;
    }


}
