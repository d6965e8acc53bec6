/*
 * Persists BackendMessage entities and groups unsent outgoing messages into per-channel MessageBag
 * batches that the queue service sends. createMessageBag(String) queries a channel's messages that
 * are CREATED, OUTGOING and still lack a messageId, oldest first, checks that an enterprise can be
 * resolved, then fills a bag until isFull reports no room. Once a send sets the status and
 * messageId, those messages fall out of the query, so the next bag begins where the previous one
 * stopped. save assigns a random UUID to any entity that lacks one before passing it to the
 * repository.
 */
package io.tellevan.UltimatePOS.messages.service.impl;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.domain.MessageOrigin;
import io.tellevan.UltimatePOS.messages.domain.MessageStatus;
import io.tellevan.UltimatePOS.messages.repository.MessageRepository;
import io.tellevan.UltimatePOS.messages.service.MessageService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.repository.PlaceRepository;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageServiceImpl extends BaseServiceImpl implements MessageService {

    private Logger logger = LoggerFactory.getLogger(MessageServiceImpl.class);
    private MessageRepository messageRepository;
    private EnterpriseService enterpriseService;
    private PlaceRepository placeRepository;
    private EntityManager entitiManager;
    static Long jobCount = 0L;

    @Autowired
    public void setMessageRepository(MessageRepository messageRepository) {
        this.messageRepository = messageRepository;
    }

    @Autowired
    @Override
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }



    @Autowired
    public void setPlaceRepository(PlaceRepository placeRepository) {
        this.placeRepository = placeRepository;
    }


    @Autowired
    public void setEntitiManager(EntityManager entitiManager) {
        this.entitiManager = entitiManager;
    }

    @Override
    public Optional<BackendMessage> get(String id) {
        // UUID.fromString throws IllegalArgumentException for a string that is not a UUID, so a
        // malformed id fails instead of yielding an empty Optional.
        return messageRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<BackendMessage> getAll() {
        return messageRepository.findAll();
    }

    @Override
    public void delete(String id) {
        messageRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public BackendMessage save(BackendMessage entity) {
        logger.debug("Saved message: {}", entity.getMessage());

        // Keys are generated here rather than by the database, so a new entity already has its
        // UUID before the repository save runs.
        if (entity.getUuid() == null){
            entity.setUuid(UUID.randomUUID());
        }
        return this.messageRepository.save(entity);
    }

    /**
     * Returns null when the channel has no unsent messages, the channel is empty or no enterprise
     * can be resolved, so callers must handle null.
     */
    @Override
    public MessageBag createMessageBag(String chanel) {
        List<BackendMessage> messages = getUnsendMessagesByChanel(chanel);
        MessageBag messageBag = createMessageBag(chanel, messages);
        if(!Objects.isNull(messageBag)){
            messages.removeAll(messageBag.getMessages());
        }

        return messageBag;
    }

    private MessageBag createMessageBag(String chanel, List<BackendMessage> messages){


        if (messages.isEmpty()) {
            logger.warn(">>>>>>> The list of messages is empty");
            return null;
        };

        if (StringUtils.isEmpty(chanel)) {
            logger.error(">>>>>>> There isn't defined a chanel for send information to backend, {}", chanel);
            return null;
        }




        Enterprise enterprise = enterpriseService.getCurrentEnterprise();


        // Without a current enterprise, the channel name (minus ".fifo") is taken as a place or enterprise id
        if (enterprise == null){
            String uuidString = chanel.replace(".fifo","");
            UUID uuid;
            // If the stripped channel is not a UUID string, the method gives up and returns null.
            try {
                 uuid  = UUID.fromString(uuidString);
            } catch (IllegalArgumentException ex){
                logger.info("Ilegar argument Exception: {}", uuidString);
                return null;
            }

            // A place id wins: its enterprise is used, and the same id is tried as an enterprise
            // id only when no place matches.
            Place place = placeRepository.findById(uuid).orElse(null);
            if (place != null) {
                enterprise = place.getEnterprise();
            } else {
                enterprise = enterpriseService.getEnterprise(uuidString).orElse(null);
            }
        }

        if (enterprise == null) {
            logger.error(">>>>>>> The requested enterprise could not be found on the database.");
            return null;
        }


        MessageBag messageBag = new MessageBag();
        messageBag.setChanel(chanel);


        // Messages come oldest first, so the bag takes the oldest ones; the loop stops at the
        // first message for which isFull is true, even if a smaller later message would still fit.
        for (BackendMessage message : messages){
            if (Boolean.TRUE.equals(messageBag.isFull(message))){
                break;
            }

            messageBag.add(message);

            if (message.getChanel() == null){
                logger.warn(">>>>>>> The message has no attached chanel, sending to the enterprise chanel (default)");
            }
        }


        return messageBag;
    }


    /**
     * Builds a one-message bag regardless of size: an empty channel still yields a bag, left
     * empty, rather than null, and an oversized message is logged but added anyway.
     */
    @Override
    public MessageBag createSingleMesageBack(BackendMessage backendMessage) {

        if (backendMessage == null) {
            logger.error(">>>>>>> The backend message is null");
            return null;
        }


        String chanel = backendMessage.getChanel();


        MessageBag messageBag = new MessageBag();
        messageBag.setChanel(chanel);

        if (StringUtils.isEmpty(chanel)){
            logger.error(">>>>>>> There isn't defined a chanel for send information to backend, message_uuid {}", backendMessage.getUuid());
        } else {

            if (Boolean.TRUE.equals(messageBag.isFull(backendMessage))){
                logger.error(">>>>>>> There message is very big {}, size: {}", backendMessage.getUuid(), backendMessage.getMessageSize());
            }

            messageBag.add(backendMessage);
        }

        return messageBag;
    }


    @Override
    @Transactional
    public List<BackendMessage> getUnsendMessagesByChanel(String chanel) {
        // Creates a fresh EntityManager from the factory, separate from the injected one, and
        // closes its session in finally so each query releases it.
        EntityManager em = entitiManager.getEntityManagerFactory().createEntityManager();
        Session session = em.unwrap(Session.class);

        try {
            // DISTINCT_ROOT_ENTITY collapses repeated rows for the same entity, and ordering by
            // audit.createdOn lets bags fill oldest first.
            Criteria crit = session.createCriteria(BackendMessage.class)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .add(Restrictions.eq("status", MessageStatus.CREATED))
                    .add(Restrictions.eq("origin", MessageOrigin.OUTGOING))
                    .add(Restrictions.isNull("messageId"))
                    .add(Restrictions.eq("chanel", chanel))
                    .addOrder(Order.asc("audit.createdOn"));
            // Criteria.list returns a raw List, hence the unchecked cast; the entities are
            // detached once the session closes, so changes to them must go back through save.
            List<BackendMessage> messages = (List<BackendMessage>) crit.list();

            return messages;
        } finally {
            session.close();
        }
    }


    private List<String> findChanelsOfUnsendMessages(){
        return messageRepository.findChanlesOfUnsendMessages();
    }


    /**
     * Which channels count as having unsent messages is decided entirely by the repository query.
     */
    @Override
    public List<String> getChanels() {
        return this.findChanelsOfUnsendMessages();
    }
}
