/*
 * Tracks one ReservedItem row per item and warehouse, holding the quantity reserved by operations
 * plus a running total quantity and total cost. findByItemAndWarehouse is the shared lookup: when
 * no row matches, it falls back to createReservedItem, which saves a zeroed row, so the reserve,
 * release and existence updates all go through it. Each created or updated row is announced with
 * messageCreatorService.createBackendMessage. Sums come from Hibernate Criteria projections on the
 * Session unwrapped from the EntityManager, and a null sum (no matching rows) is returned as zero.
 */
package io.tellevan.UltimatePOS.stock.service.impl;

import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.Config;
import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.repository.ReservedItemRepository;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReservedItemServiceImpl implements ReservedItemService {
    private static final Logger logger= LoggerFactory.getLogger(ReservedItemServiceImpl.class);
    /**
     * Configuration key read per enterprise in createReservedItem; its value must be the exact
     * name of a CostType constant.
     */
    private static final String COSTTYPE = "inventory-control";
    private ReservedItemRepository reservedItemRepository;
    private EntityManager entityManager;
    private ItemService itemService;
    private PlaceService placeService;
    private PresentationService presentationService;
    private WarehouseService warehouseService;
    private ConfigService configService;
    private MessageCreatorService messageCreatorService;

    @Autowired
    public void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    @Autowired
    public void setReservedItemRepository(ReservedItemRepository reservedItemRepository) {
        this.reservedItemRepository = reservedItemRepository;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Autowired
    public void setItemService(ItemService itemService) {
        this.itemService = itemService;
    }

    @Autowired
    public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
        this.messageCreatorService = messageCreatorService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }

    @Autowired
    public void setWarehouseService(WarehouseService warehouseService) {
        this.warehouseService = warehouseService;
    }

    @Override
    public Optional<ReservedItem> get(UUID id) {
        return reservedItemRepository.findById(id);
    }

    @Override
    public Iterable<ReservedItem> getAll() {
        return reservedItemRepository.findAll();
    }

    @Override
    public ReservedItem save(ReservedItem reservedItem) {
        return reservedItemRepository.save(reservedItem);
    }

    @Override
    public void delete(UUID reservedItemUuid) {
        reservedItemRepository.deleteById(reservedItemUuid);

    }

    @Override
    public ReservedItem update(ReservedItem reservedItem) {
        return reservedItemRepository.save(reservedItem);
    }

    @Override
    @Transactional
    public BigDecimal getReservedByWarehouse(UUID itemUuid, UUID warehouseUuid) {
        // Sums the reserved column over every row for this item and warehouse, so duplicate rows
        // add together (2 and 3 give 5).
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(ReservedItem.class)
                .createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
                .createAlias("warehouse", "warehouse", JoinType.LEFT_OUTER_JOIN)
                .setProjection(Projections.sum("reserved"))
                .add(Restrictions.eq("item.uuid", itemUuid))
                .add(Restrictions.eq("warehouse.uuid", warehouseUuid));

        BigDecimal reserved = (BigDecimal) criteria.uniqueResult();
        // SUM over zero rows yields null, which becomes ZERO so callers can do arithmetic on the
        // result.
        if(reserved!=null){
            return reserved;
        }
        return BigDecimal.ZERO;
    }

    @Override
    public ReservedItem findByItemAndWarehouse(UUID itemUuid, UUID warehouseUuid) {
        Session session = entityManager.unwrap(Session.class);
        // setMaxResults(1) keeps uniqueResult from failing when several rows match the pair; in
        // that case the row returned is whichever one the query yields first.
        Criteria criteria = session.createCriteria(ReservedItem.class)
                .createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
                .createAlias("warehouse", "warehouse", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("item.uuid", itemUuid))
                .add(Restrictions.eq("warehouse.uuid", warehouseUuid))
                .setMaxResults(1);

        ReservedItem reservedItem = (ReservedItem) criteria.uniqueResult();
        // The result can still be null when createReservedItem gives up, which is why every caller
        // checks for null and throws IllegalStateException.
        if(reservedItem==null){
            reservedItem = createReservedItem(itemUuid,warehouseUuid);
        }
        return reservedItem;
    }

    @Override
    public ReservedItem createReservedItem(UUID itemUuid,UUID warehouseUuid) {
        ReservedItem reservedItem = new ReservedItem();
        // Both lookups take the string form of the UUID; a missing item or warehouse makes the
        // method return null without saving anything.
        Item item =itemService.get(itemUuid.toString()).orElse(null);
        Warehouse warehouse = warehouseService.get(warehouseUuid.toString()).orElse(null);
        if(item!=null && warehouse!=null) {
            reservedItem.setUuid(UUID.randomUUID());
            reservedItem.setReserved(BigDecimal.ZERO);
            reservedItem.setTotalQty(BigDecimal.ZERO);
            // The warehouse stores its place as a string; UUID.fromString throws
            // IllegalArgumentException if it is not in UUID form.
            reservedItem.setPlace(UUID.fromString(warehouse.getPlace()));
            reservedItem.setTotalCost(BigDecimal.ZERO);
            Place place = placeService.get(warehouse.getPlace()).orElse(null);
            // The place and the cost-type configuration are checked before save, so a failed
            // lookup persists nothing and sends no message.
            if(Objects.isNull(place)){return null;}
            Config type = configService.getConfiguration(place.getEnterprise(),COSTTYPE);
            if(Objects.isNull(type)){return null;}
            // CostType.valueOf throws IllegalArgumentException when the configured value matches
            // no constant name.
            reservedItem.setCostType(CostType.valueOf(type.getValue()));
            reservedItem.setItem(item);
            reservedItem.setWarehouse(warehouse);
            reservedItem = reservedItemRepository.save(reservedItem);
            // The message carries the instance returned by save, not the unsaved object built
            // above.
            messageCreatorService.createBackendMessage(reservedItem, MessageAction.CREATE_RESERVED_ITEM,warehouse);
            return reservedItem;
        }
        return null;
    }

    @Override
    public ReservedItem saveObjectFromMessage(ReservedItem reservedItem) {
        // Same persistence as save but, unlike createReservedItem and the reserve methods, sends
        // no backend message.
        return reservedItemRepository.save(reservedItem);
    }

    @Override
    @Transactional
    public void addReservedProductItems(List<OperationItem> items, UUID warehouseUuid) throws NonExistingWarehouse {
        // Reserves the component items of each presentation. For example, 3 units of a product
        // whose supply list holds 2 of item A and 1 of item B reserve 6 of A and 3 of B.
        Warehouse warehouse = warehouseService.get(warehouseUuid.toString()).orElse(null);
        if(warehouse==null){throw new NonExistingWarehouse();}
        for(OperationItem opItem : items) {
            // Lines with zero or negative quantity are skipped entirely.
            if(opItem.getQuantity().compareTo(BigDecimal.ZERO)>0){
                List<KitComplexItemDTO> itemDTO = presentationService.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());
                for(KitComplexItemDTO kitComplexItemDTO : itemDTO){
                    UUID item = UUID.fromString(kitComplexItemDTO.getItemUuid());
                    BigDecimal realQuantity = opItem.getQuantity().multiply(kitComplexItemDTO.getQuantity());
                    // Uses the loaded warehouse's UUID; a row is created on the fly when none
                    // exists yet.
                    ReservedItem reservedItem = findByItemAndWarehouse(item, warehouse.getUuid());
                    if(reservedItem==null){throw new IllegalStateException("No reserved item available for item " + item);}
                    reservedItem.addReservedItem(realQuantity);
                    reservedItem = update(reservedItem);
                    messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM,warehouse);
                }

            }
        }
    }

    @Override
    @Transactional
    public void addReservedItems(List<OperationItem> items, UUID warehouseUuid) throws NonExistingWarehouse {
        Warehouse warehouse = warehouseService.get(warehouseUuid.toString()).orElse(null);
        if(warehouse==null){throw new NonExistingWarehouse();}
        // Unlike addReservedProductItems, each presentation maps to a single item through
        // getItemFromPresentation, with no supply expansion.
        for(OperationItem opItem : items) {
            if(opItem.getQuantity().compareTo(BigDecimal.ZERO)>0){
                String presId = opItem.getPresentation().getUuid().toString();
                Presentation supply = presentationService.get(presId).orElse(null);
                logger.info("Added Item: {}, with presentation: {}, and quantity: {}, from reservedItem",opItem.getUuid(),supply.getUuid(),opItem.getQuantity());
                Item item = itemService.getItemFromPresentation(supply);
                //Find reservedItem by Item. If it doesn't exists it'll be create it with default values
                ReservedItem reservedItem = findByItemAndWarehouse(item.getUuid(), warehouseUuid);
                if(reservedItem==null){throw new IllegalStateException("No reserved item available for item " + item.getUuid());}
                //Quantity to add is the quantity of the presentation multiplied by operationItem quantity
                BigDecimal presQuantity = supply.getQuantity().multiply(opItem.getQuantity());
                // For example, a presentation of quantity 12 sold twice reserves 24 units of its
                // item.
                reservedItem.addReservedItem(presQuantity);
                reservedItem = update(reservedItem);
                // One update message is sent per operation line, so two lines for the same item
                // produce two saves and two messages.
                messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM,warehouse);
            }
        }
    }

    @Override
    @Transactional
    public void substractReservedItems(List<OperationItem> items, UUID warehouseUuid) throws NonExistingWarehouse {
        Warehouse warehouse = warehouseService.get(warehouseUuid.toString()).orElse(null);
        if(warehouse==null){throw new NonExistingWarehouse();}
        // There is no quantity filter here, unlike the add methods; every line is passed to
        // subtractReservedItem.
        for(OperationItem opItem : items) {
            String presId = opItem.getPresentation().getUuid().toString();
            Presentation supply = presentationService.get(presId).orElse(null);
            logger.info("Removed Item: {}, with presentation: {}, and quantity: {}, from reservedItem",opItem.getUuid(),supply.getUuid(),opItem.getQuantity());
            Item item = itemService.getItemFromPresentation(supply);
            //Find reservedItem by Item. If it doesn't exists it'll be create it with default values
            ReservedItem reservedItem = findByItemAndWarehouse(item.getUuid(), warehouseUuid);
            if(reservedItem==null){throw new IllegalStateException("No reserved item available for item " + item.getUuid());}
            //Quantity to subtract is the quantity of the presentation multiplied by operationItem quantity
            BigDecimal presQuantity = supply.getQuantity().multiply(opItem.getQuantity());
            reservedItem.subtractReservedItem(presQuantity);
            reservedItem = update(reservedItem);
            messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM,warehouse);
        }
    }

    /**
     * Adds movement to the existence from itemInMovement and its cost average
     */

    @Override
    public ReservedItem addToReservedItem(UUID item, UUID warehouse, BigDecimal quantity,AverageCost avg) {
        // Adds quantity to totalQty, then replaces totalCost with the new total times the average
        // cost instead of accumulating it: 10 on hand plus 5 at an average of 2 gives 15 and a
        // cost of 30. A null avg leaves the cost unchanged. The row is returned without calling
        // save.
        ReservedItem ri = findByItemAndWarehouse(item, warehouse);
        if(ri==null){throw new IllegalStateException("No reserved item available for item " + item);}
        ri.setTotalQty(ri.getTotalQty().add(quantity));
        if(Objects.nonNull(avg)){
            ri.setTotalCost(ri.getTotalQty().multiply(avg.getCostAverage()));
        }
        return ri;
    }

    @Override
    public BigDecimal valueToSubstract(BigDecimal value) {
        // Negates the value, so 5 becomes -5 and -5 becomes 5.
        return value.multiply(new BigDecimal(-1));
    }

    @Override
    public BigDecimal countActualExistence(UUID item, UUID warehouse) {
        Session session = entityManager.unwrap(Session.class);
        // Existence is computed from batch movements, not from ReservedItem: it sums credit and
        // debit over the detail rows whose batch belongs to the warehouse and whose batch item
        // equals the item UUID as a string.
        Criteria criteria = session.createCriteria(BatchMovementDetail.class)
                .createAlias("batch", "batch")
                .createAlias("batch.warehouse", "warehouse")
                .add(Restrictions.eq("warehouse.uuid", warehouse))
                .add(Restrictions.eq("batch.item", item.toString()));
        BigDecimal credit = (BigDecimal) criteria.setProjection(Projections.sum("credit")).uniqueResult();
        // The projection is cleared before the debit sum is set, so the second query reuses the
        // same aliases and restrictions.
        criteria.setProjection(null);
        BigDecimal debit = (BigDecimal) criteria.setProjection(Projections.sum("debit")).uniqueResult();
        // With credit 10 and debit 4 the result is 6. A null debit counts as zero, but a null
        // credit returns zero even when debits exist.
        if (Objects.nonNull(credit)) {
            if (Objects.nonNull(debit)) {
                return credit.subtract(debit);
            }
            return credit;
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getExistenceByPlace(UUID place, UUID item) {
        Session session = entityManager.unwrap(Session.class);

        // Sums totalQty over all rows at the place, across every warehouse there. The item alias
        // uses the default inner join, and place is a UUID column matched directly.
        Criteria criteria = session.createCriteria(ReservedItem.class)
                .createAlias("item", "item")
                .add(Restrictions.eq("item.uuid", item))
                .add(Restrictions.eq("place", place))
                .setProjection(Projections.sum("totalQty"));
        BigDecimal totalQty = (BigDecimal) criteria.uniqueResult();
        if (Objects.nonNull(totalQty)) {
            return totalQty;
        }
        return BigDecimal.ZERO;
    }


    /**
     * Adds movement to the existence from itemInMovement and its cost average
     */

    @Override
    public ReservedItem addToReservedItem(UUID item, UUID warehouse, BigDecimal quantity,BigDecimal avg) {
        // Overload that takes a plain average. Like the AverageCost version it adds to totalQty
        // and returns the row without saving, but it also resets the cost when stock runs out.
        ReservedItem ri = findByItemAndWarehouse(item, warehouse);
        if(ri==null){throw new IllegalStateException("No reserved item available for item " + item);}
        ri.setTotalQty(ri.getTotalQty().add(quantity));
        // compareTo == 1 means the new total is strictly positive. At zero or below the cost is
        // reset, so 4 on hand minus 4 leaves a quantity of 0 and a cost of 0.
        if(ri.getTotalQty().compareTo(BigDecimal.ZERO) == 1){
            // Cost is recomputed only for a positive average: 4 plus 6 at an average of 1.5 gives
            // 15. A null or non-positive average keeps the previous totalCost.
            if(Objects.nonNull(avg) && avg.compareTo(BigDecimal.ZERO) > 0){
                ri.setTotalCost(ri.getTotalQty().multiply(avg));
            }
        }else{
            ri.setTotalCost(BigDecimal.ZERO);
        }
        return ri;
    }


}
