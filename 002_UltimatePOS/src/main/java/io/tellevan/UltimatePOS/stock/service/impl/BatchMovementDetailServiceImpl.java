package io.tellevan.UltimatePOS.stock.service.impl;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.domain.BatchStatus;
import io.tellevan.UltimatePOS.stock.repository.BatchMovementDetailRepository;
import io.tellevan.UltimatePOS.stock.service.BatchMovementDetailService;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.ChannelService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of BatchMovementDetailService
 * A movement detail is the representation of a Batch movement
 *
 */
@Service
public class BatchMovementDetailServiceImpl implements BatchMovementDetailService {

    private static final Logger logger = LoggerFactory
            .getLogger(BatchMovementDetailServiceImpl.class.getName());

    private BatchMovementDetailRepository batchMovementDetailRepository;
    private EntityManager entityManager;
    private BatchService batchService;
    private MessageCreatorService messageCreatorService;
    private ChannelService channelService;

    @Autowired
    public void setChannelService(ChannelService channelService) {
        this.channelService = channelService;
    }

    @Autowired
    public void setBatchMovementDetailRepository(BatchMovementDetailRepository batchMovementDetailRepository) {
        this.batchMovementDetailRepository = batchMovementDetailRepository;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Autowired
    public void setBatchService(BatchService batchService) {
        this.batchService = batchService;
    }

    @Autowired
    public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
        this.messageCreatorService = messageCreatorService;
    }

    /**
     * Get a movement detail
     * @param id the uuid of the item as String
     * @return the item found
     */
    @Override
    public Optional<BatchMovementDetail> get(String id) {
        // UUID.fromString throws IllegalArgumentException for a malformed id.
        return batchMovementDetailRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<BatchMovementDetail> getAll() {
        return null;
    }

    /**
     * Does nothing; movement details are not deleted
     * @param id the uuid of the item as String
     */
    @Override
    public void delete(String id) {

    }

    /**
     * Save a movement detail
     * @param entity the object to persist
     * @return the object persisted
     */
    @Override
    public BatchMovementDetail save(BatchMovementDetail entity) {
        return batchMovementDetailRepository.save(entity);
    }

    /**
     * Get all movement details by operation and movement type
     * @param opID The operation uuid
     * @param type the movement type
     * @return List of movement details
     */
    @Override
    public List<BatchMovementDetail> getDetailsFromOperationAndType(UUID opID, BatchMovementType type) {
        // The operation uuid is matched as text.
        return batchMovementDetailRepository.getMovementFromDetailFromNewest(opID.toString(),type);
    }

    /**
     * Get all movement details by operation
     * @param opID The operation uuid
     * @return List of movement details
     */
    @Override
    public List<BatchMovementDetail> getDetailsFromOperation(UUID opID) {
        return batchMovementDetailRepository.getMovementFromDetail(opID.toString());
    }

    /**
     * Calculate the base price by getting the last BUY and making the inverse calculation
     * @param presentationUuid the item uuid
     * @return map with "priceBase" and "unitPrice"
     */
    @Override
    public Map<String, BigDecimal> getLastCostFromBuyByItem(UUID presentationUuid) {
        Map<String,BigDecimal> costs= new HashMap<>();
        BigDecimal lastCost = BigDecimal.ZERO;
        BigDecimal priceBase = BigDecimal.ZERO;
        BigDecimal unitPrice = BigDecimal.ZERO;
        //Get last buy by item
        Session session = entityManager.unwrap(Session.class);
        // Picks the newest BUY movement whose batch item equals the presentation uuid as text.
        // Ordering by movementDate descending and keeping one row stops uniqueResult from throwing
        // when several buys exist.
        Criteria criteria = session.createCriteria(BatchMovementDetail.class).createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("movementType", BatchMovementType.BUY))
                .add(Restrictions.eq("batch.item",presentationUuid.toString()))
                .addOrder(Order.desc("movementDate")).setMaxResults(1);

        BatchMovementDetail batchMovementDetail = (BatchMovementDetail) criteria.uniqueResult();

        // With no buy found, no batch, or a null rate, both map values stay zero, so the map
        // always holds both keys.
        if (batchMovementDetail != null){
            Batch batch = batchMovementDetail.getBatch();
            if (batch!=null){
                BigDecimal iepsRate = batch.getTaxrateIeps();
                BigDecimal ivaRate = batch.getTaxrateIva();

                if ((iepsRate!=null)&&(ivaRate!=null)){
                    // This is the price paid on the buy, taxes included; unitPrice returns it
                    // unchanged.
                    lastCost = batchMovementDetail.getUnitPrice();
                    unitPrice = batchMovementDetail.getUnitPrice();
                    // Each rate is a fraction that is added to one before dividing. A negative
                    // rate skips its division. IVA is removed first, then IEPS, and each division
                    // keeps 6 decimals with HALF_EVEN rounding.
                    if (ivaRate.compareTo(BigDecimal.ZERO) >= 0){
                        ivaRate = ivaRate.add(BigDecimal.ONE);
                        lastCost = lastCost.divide(ivaRate,6, RoundingMode.HALF_EVEN);
                    }
                    if (iepsRate.compareTo(BigDecimal.ZERO) >=0){
                        iepsRate = iepsRate.add(BigDecimal.ONE);
                        lastCost = lastCost.divide(iepsRate,6, RoundingMode.HALF_EVEN);
                    }
                    // For example, unit price 125.28 with IVA 0.16 and IEPS 0.08 gives 125.28 /
                    // 1.16 = 108.000000, then / 1.08 = 100.000000 as priceBase.
                    priceBase = lastCost;
                }
            }
        }

        costs.put("priceBase",priceBase);
        costs.put("unitPrice",unitPrice);
        return costs;
    }

    @Override
    @Transactional
    public BatchMovementDetail getHidrated(UUID uuid) {
        Session session = entityManager.unwrap(Session.class);
        // Joins the batch in the same query, and the left outer join keeps details that have no
        // batch. Returns null when no detail has this uuid.
        Criteria criteria = session.createCriteria(BatchMovementDetail.class)
                .createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("uuid", uuid)).setMaxResults(1);
        BatchMovementDetail detail = (BatchMovementDetail)criteria.uniqueResult();
        return detail;
    }

    /**
     * Creates local backend messages for each requested movement detail and its batch
     * @param list the movement details uuid
     */
    @Override
    public void localForwarding(List<UUID> list) {
        logger.info("Batch Detail cloud forwarding");

        int count = 0;
        Session session = entityManager.unwrap(Session.class);
        // Only details whose uuid is in the list are loaded; uuids with no row are skipped without
        // notice.
        Criteria criteria = session.createCriteria(BatchMovementDetail.class);
        criteria.add(Restrictions.in("uuid",list));
        List<BatchMovementDetail> details = criteria.list();

        if (details != null){
            Batch batch;
            for (BatchMovementDetail batchMovementDetail: details){

                //Recover the batch movement detail from DB together with its batch
                BatchMovementDetail detailMessage = this.getHidrated(batchMovementDetail.getUuid());

                // Reloads the batch through batchService so the message carries it in full.
                batch = batchService.getHidrated(detailMessage.getBatch().getUuid());
                // The batch message is always created before its detail's message.
                messageCreatorService.createBackendMessageLocal(batch, MessageAction.FORWARD_BATCH);
                try {
                    // Pauses 10 ms between the batch message and the detail message. On interrupt
                    // the flag is restored and the detail message is still created.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    logger.warn("Interrupt",e);
                    Thread.currentThread().interrupt();
                }
                messageCreatorService.createBackendMessageLocal(detailMessage, MessageAction.FORWARD_BATCH_DETAIL);
                // The count grows by one per detail, not per message.
                count++;
                logger.info(String.format("Batch Detail messages created: %d",count));
            }
        }
    }

    @Override
    public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
        logger.info("Batch Detail cloud forwarding");

        int count = 0;
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(BatchMovementDetail.class);
        criteria.add(Restrictions.in("uuid",list));
        List<BatchMovementDetail> details = criteria.list();

        if (details != null){
            Batch batch;
            for (BatchMovementDetail batchMovementDetail: details){

                //Recover the batch movement detail from DB together with its batch
                BatchMovementDetail detailMessage = this.getHidrated(batchMovementDetail.getUuid());

                batch = batchService.getHidrated(detailMessage.getBatch().getUuid());
                messageCreatorService.createBackendMessageLocal(batch, MessageAction.FORWARD_BATCH);
                // The channel is looked up again for each detail. The local batch message above is
                // created either way, but without a channel nothing is sent out and the count does
                // not grow.
                Optional<Channel> channel = channelService.getChannelByPlace(place);
                if (channel.isPresent()){
                    messageCreatorService.createBackendMessage(batch, MessageAction.FORWARD_BATCH, Arrays.asList(channel.get()));
                    try {
                        // Same 10 ms pause between the batch message and the detail message; on
                        // interrupt the flag is restored and sending goes on.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        logger.warn("Interrupt",e);
                        Thread.currentThread().interrupt();
                    }
                    messageCreatorService.createBackendMessage(detailMessage, MessageAction.FORWARD_BATCH_DETAIL, Arrays.asList(channel.get()));
                    count++;
                }
                // This count covers only details sent to the place's channel.
                logger.info(String.format("Batch Detail messages created: %d",count));
            }
        }
    }

    /**
     * Check if movemements related to an operations has modified the batches
     * @param uuid the operation uuid
     * @return true if some batch of the operation is not received
     */
    @Override
    public Boolean batchesHasMovements(UUID uuid) {
        List<BatchMovementDetail> details = getDetailsFromOperation(uuid);
        for (BatchMovementDetail detail:details){
            //Some batch is not received yet
            if(!detail.getBatch().getStatus().equals(BatchStatus.RECEIVED)){
                return true;
            }
        }
        return false;
    }

    /**
     * Get Movement detail by operationUuid and item
     * @param operationUuid the operation uuid
     * @param itemUuid the item uuid of the batch
     * @return the first movement detail found, or null
     */
    @Override
    public BatchMovementDetail getByOperationAndItem(String operationUuid, String itemUuid) {
        Session session = entityManager.unwrap(Session.class);
        // With no ordering, the database decides which of several matches is returned; null when
        // none match.
        Criteria criteria = session.createCriteria(BatchMovementDetail.class).createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("operationUuid", operationUuid))
                .add(Restrictions.eq("batch.item",itemUuid))
                .setMaxResults(1);
        BatchMovementDetail detail = (BatchMovementDetail) criteria.uniqueResult();
        return detail;
    }

}
