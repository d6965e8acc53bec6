/*
 * Builds outgoing BackendMessage records from serialized domain entities and saves them through
 * MessageRepository. Each public method branches on the static OriginConfig.ORIGIN: when it is
 * LOCAL, one message is addressed to the current enterprise's channel; otherwise one row is saved
 * per destination channel, each with a fresh UUID, that channel's queue name and an owning
 * enterprise. Every path goes through createMessage, which picks a serializer from
 * SerializerFactory and sets the text, action, CREATED status and OUTGOING origin. Dependencies
 * arrive through setter injection and must be set before any method runs.
 */
package io.tellevan.UltimatePOS.messages.service.impl;

import io.tellevan.UltimatePOS.config.OriginConfig;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.domain.SerializedEntityDestination;
import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.domain.MessageOrigin;
import io.tellevan.UltimatePOS.messages.domain.MessageStatus;
import io.tellevan.UltimatePOS.messages.repository.MessageRepository;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.messages.util.DomainObjectSerializer;
import io.tellevan.UltimatePOS.messages.util.SerializerFactory;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.ChannelService;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageCreatorServiceImpl implements MessageCreatorService {

    private Logger logger = LoggerFactory.getLogger(MessageCreatorServiceImpl.class);

    private SerializerFactory serializerFactory;
    private EnterpriseService enterpriseService;
    private ChannelService channelService;
    private MessageRepository messageRepository;

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setSerializerFactory(SerializerFactory serializerFactory){
        this.serializerFactory = serializerFactory;
    }

    @Autowired
    public void setChannelService(ChannelService channelService) {
        this.channelService = channelService;
    }

    @Autowired
    public void setMessageRepository(MessageRepository messageRepository) {
        this.messageRepository = messageRepository;
    }

    @Override
    @Transactional
    public BackendMessage createBackendMessage(SerializedEntityDestination object, MessageAction messageAction) {
        logger.info("message to: {}", OriginConfig.ORIGIN);
        // ORIGIN is read on every call; in LOCAL mode the destination places are ignored and the
        // channel is chosen by buildBackendMessage instead.
        if (SystemOrigin.LOCAL.equals(OriginConfig.ORIGIN)) {
            BackendMessage message = buildBackendMessage(object, messageAction);
            message = messageRepository.save(message);
            return message;
        } else {
            List<Place> destinations = object.goingTo();
            // With a null or empty place list nothing is built or saved, and control falls through
            // to return null.
            if (destinations != null && !destinations.isEmpty()) {
                Iterable<Channel> channels = channelService.getChannelByPlaceList(destinations);
                // The message and its serialized text are built once, then reused and re-saved for
                // each channel.
                BackendMessage message = createMessage(object, messageAction);
                for (Channel channel : channels) {
                    // A fresh UUID before every save gives each channel's record its own id; for
                    // example, three channels lead to three saves sharing one text, action and
                    // status.
                    message.setUuid(UUID.randomUUID());
                    message.setChanel(channel.getQueueName());
                    message.setOwner(channel.getPlace().getEnterprise());
                    messageRepository.save(message);
                }
                // The returned object is the reused instance, so after the loop it holds the last
                // channel's UUID, queue name and owner; with no channels it has only the UUID from
                // createMessage and no chanel or owner.
                return message;
            }
        }
        // Reached only outside LOCAL mode when there are no destination places.
        return null;
    }

    @Override
    @Transactional
    public BackendMessage createBackendMessage(SerializedEntity object, MessageAction messageAction, List<Channel> channels) {
        logger.info("message to: {}", OriginConfig.ORIGIN);
        if (SystemOrigin.LOCAL.equals(OriginConfig.ORIGIN)) {
            BackendMessage message = buildBackendMessage(object, messageAction);
            message = messageRepository.save(message);
            return message;
        } else {
            BackendMessage message = createMessage(object, messageAction);
            // The caller supplies the channels directly; an empty list saves nothing but still
            // returns the built message, and a null list throws NullPointerException.
            for (Channel channel : channels) {
                message.setUuid(UUID.randomUUID());
                message.setChanel(channel.getQueueName());
                // The owner is the channel's own enterprise when it has one; otherwise it falls
                // back to the enterprise of the channel's place.
                if(channel.getEnterprise() != null) {
                    message.setOwner(channel.getEnterprise());
                } else {
                    message.setOwner(channel.getPlace().getEnterprise());
                }
                messageRepository.save(message);
            }
            return message;
        }
    }

    @Override
    @Transactional
    public BackendMessage createBackendMessage(SerializedEntity object, MessageAction messageAction, SerializedEntityDestination destination) {
        logger.info("message to: {}", OriginConfig.ORIGIN);
        if (SystemOrigin.LOCAL.equals(OriginConfig.ORIGIN)) {
            BackendMessage message = buildBackendMessage(object, messageAction);
            message = messageRepository.save(message);
            return message;
        } else {
            List<Place> destinations = destination.goingTo();
            if (destinations != null && !destinations.isEmpty()) {
                Iterable<Channel> channels = channelService.getChannelByPlaceList(destinations);
                BackendMessage message = createMessage(object, messageAction);
                for (Channel channel : channels) {
                    message.setUuid(UUID.randomUUID());
                    message.setChanel(channel.getQueueName());
                    message.setOwner(channel.getPlace().getEnterprise());
                    messageRepository.save(message);
                }
                return message;
            }
        }
        return null;
    }

    @Override
    @Transactional
    public BackendMessage createBackendMessageCatalog(SerializedEntity object, MessageAction messageAction, List<Enterprise> destination) {
        logger.info("message to: {}", OriginConfig.ORIGIN);
        if (SystemOrigin.LOCAL.equals(OriginConfig.ORIGIN)) {
            BackendMessage message = buildBackendMessage(object, messageAction);
            message = messageRepository.save(message);
            return message;
        } else {
            // Resolves the channels of places that belong to the given enterprises; each record's
            // owner is then taken from its channel's place.
            List<Channel> channels = channelService.getChannelOfPlacesByEnterprises(destination);
            BackendMessage message = createMessage(object, messageAction);
            for (Channel channel : channels) {
                message.setUuid(UUID.randomUUID());
                message.setChanel(channel.getQueueName());
                message.setOwner(channel.getPlace().getEnterprise());
                messageRepository.save(message);
            }
            return message;
        }
    }

    @Override
    @Transactional
    public BackendMessage createBackendMessageLocal(SerializedEntity object, MessageAction messageAction) {
        logger.debug("message to CLOUD");
        BackendMessage backendMessage = buildBackendMessage(object, messageAction);
        backendMessage = messageRepository.save(backendMessage);
        return backendMessage;
    }

    /**
     * Shared by the LOCAL branches and createBackendMessageLocal to address a message to the
     * current enterprise.
     */
    private BackendMessage buildBackendMessage(SerializedEntity object, MessageAction messageAction) {
        logger.debug("build BackendMessage");
        Enterprise enterprise = enterpriseService.getCurrentEnterprise();
        Optional<Channel> channelContainer = channelService.getChannelByEnterprise(enterprise);
        Channel channel;
        // When the enterprise has no channel, an unsaved placeholder Channel supplies a fixed
        // queue name, so the message still gets a non-null chanel value.
        if (channelContainer.isPresent()) {
            channel = channelContainer.get();
        } else {
            channel = new Channel();
            channel.setQueueName("NoEnterpriseFromPropertiesFile.fifo");
        }
        return createMessage(object, messageAction, enterprise, channel.getQueueName());
    }

    /**
     * Sets the single destination channel and owner that the multi-channel paths instead set
     * inside their loops.
     */
    private BackendMessage createMessage(SerializedEntity object, MessageAction messageAction, Enterprise enterprise, String chanel) {
        BackendMessage message = createMessage(object, messageAction);
        message.setChanel(chanel);
        message.setOwner(enterprise);
        return message;
    }

    private BackendMessage createMessage(SerializedEntity object, MessageAction messageAction) {
        logger.debug("start createMessage");
        BackendMessage message = new BackendMessage();
        message.setUuid(UUID.randomUUID());
        // The serializer is chosen from the runtime type of object; an unsupported type gets no
        // serializer and fails fast with IllegalStateException before anything is saved.
        DomainObjectSerializer serializer = serializerFactory.getObjectSerializer(object);
        if (serializer == null) {
            String errorMsg = String.format("the object of type %s doesn't have a configured serializer", object.getClass().getName());
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
        // The message's UUID is passed to the serializer along with the entity and action, so it
        // is generated before serialization.
        String msg = serializer.serializeMessage(object, messageAction, message.getUuid());
        logger.debug("message formed: {}, size: {}", msg, msg.length());
        message.setMessage(msg);
        message.setMessageAction(messageAction);
        // CREATED and OUTGOING, with no messageId set here, match the criteria the repository's
        // unsent queries select, so a saved message becomes visible to the send flow.
        message.setStatus(MessageStatus.CREATED);
        message.setOrigin(MessageOrigin.OUTGOING);
        logger.debug("create and return message");
        return message;
    }
}
