/*
 * Records a special-cancellation run for a place and date range, then returns to stock the
 * supplies consumed by the sales tagged in that range. processTransSpecCancellation builds the
 * processed record from the request, links its items, expands the range into one day entry per
 * date, saves the record and queues a message. It then walks each tagged sale, each sale item and
 * each supply of that item, crediting stock batches through returnItemStock. The caller's origin
 * is kept in a field so that stock messages can pick their path. Everything runs in one
 * transaction, and the final sale-status update throws IllegalStateException when it changes no
 * rows, which rolls the transaction back.
 */
package io.tellevan.UltimatePOS.spec.service.impl;

import io.tellevan.UltimatePOS.domain.CheckTypeOfService;
import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.domain.dto.ReturnDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.ItemRepository;
import io.tellevan.UltimatePOS.repository.SaleRepository;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationDTO;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedDay;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.spec.repository.TransSpecCancellationProcessedRepository;
import io.tellevan.UltimatePOS.spec.service.ProcessTransSpecCancellationService;
import io.tellevan.UltimatePOS.spec.service.TransSpecCancellationProcessedBuilderService;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.domain.BatchStatus;
import io.tellevan.UltimatePOS.stock.repository.BatchMovementDetailRepository;
import io.tellevan.UltimatePOS.stock.repository.StockRepository;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.repository.PlaceRepository;
import io.tellevan.UltimatePOS.user.service.ChannelService;
import io.tellevan.UltimatePOS.util.ItemDestiny;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessTransSpecCancellationServiceImpl implements ProcessTransSpecCancellationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTransSpecCancellationServiceImpl.class.getName());
    private ItemRepository itemRepository;
    private PlaceRepository placeRepository;
    private TransSpecCancellationProcessedRepository transSpecCancellationProcessedRepository;
    private TransSpecCancellationProcessedBuilderService transSpecCancellationProcessedBuilderService;
    private SaleRepository saleRepository;
    private BatchMovementDetailRepository batchMovementDetailRepository;
    private StockRepository stockRepository;
    private PresentationService presentationService;
    private ConfigService configService;
    private MessageCreatorService messageCreatorService;
    private ChannelService channelService;
    /**
     * Origin of the call in progress, written at the start of processTransSpecCancellation and
     * read by saveStockMessages; the value stays set between calls and each call overwrites it.
     */
    private OriginOperation transationOrigin;

    /**
     * Each collaborator is injected by Spring through its own setter.
     */
    @Autowired
    public void setItemRepository(ItemRepository itemRepository) {
        this.itemRepository = itemRepository;
    }

    @Autowired
    public void setPlaceRepository(PlaceRepository placeRepository) {
        this.placeRepository = placeRepository;
    }
    @Autowired
    public void setTransSpecCancellationProcessedRepository(TransSpecCancellationProcessedRepository transSpecCancellationProcessedRepository) {
        this.transSpecCancellationProcessedRepository = transSpecCancellationProcessedRepository;
    }
    @Autowired
    public void setTransSpecCancellationProcessedBuilderService(TransSpecCancellationProcessedBuilderService transSpecCancellationProcessedBuilderService) {
        this.transSpecCancellationProcessedBuilderService = transSpecCancellationProcessedBuilderService;
    }
    @Autowired
    public void setSaleRepository(SaleRepository saleRepository) {
        this.saleRepository = saleRepository;
    }
    @Autowired
    public void setBatchMovementDetailRepository(BatchMovementDetailRepository batchMovementDetailRepository) {
        this.batchMovementDetailRepository = batchMovementDetailRepository;
    }

    @Autowired
    public void setStockRepository(StockRepository stockRepository) {
        this.stockRepository = stockRepository;
    }
    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }

    @Autowired
    public void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    @Autowired
    public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
        this.messageCreatorService = messageCreatorService;
    }

    @Autowired
    public void setChannelService(ChannelService channelService) {
        this.channelService = channelService;
    }

    /**
     * Every failure this class throws is an IllegalStateException: a missing sale, supply or
     * place, or a sale-status update that touches no rows, so any of them undoes the work of the
     * call.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = IllegalStateException.class)
    public void processTransSpecCancellation(TransSpecCancellationDTO transSpecCancellationBody, User user, OriginOperation transactionOrigin) {
        // This must be set before any stock is returned, because saveStockMessages reads it to
        // choose between local and web messaging.
        transationOrigin = transactionOrigin;
        // The builder's result still gets its id, user, place and creation time here, before it is
        // saved.
        TransSpecCancellationProcessed transSpecCancellationProcessed = transSpecCancellationProcessedBuilderService.createTransSpecCancellationProcessed(transSpecCancellationBody);
        transSpecCancellationProcessed.setId(UUID.randomUUID());
        transSpecCancellationProcessed.setUser(user);

        // An unknown place UUID yields null here rather than an exception.
        Place place = placeRepository.findById(transSpecCancellationBody.getPlaceUuid()).orElse(null);
        transSpecCancellationProcessed.setPlace(place);
        transSpecCancellationProcessed.setCreatedOn(LocalDateTime.now());

        // Items are linked and days expanded before the save, so the entity handed to the
        // repository already carries them.
        setItemRelationOnItemsProcessed(transSpecCancellationProcessed);
        setDaysProcessed(transSpecCancellationProcessed);

        // The instance returned by the repository replaces the local one, and the message and the
        // date-range query both use it.
        transSpecCancellationProcessed = transSpecCancellationProcessedRepository.save(transSpecCancellationProcessed);
        saveTransSpecCancelattionMessages(transSpecCancellationProcessed);

        // Sales are looked up by the place and the dates stored on the processed record, while
        // updateSaleStatus later uses the dates from the request body.
        List<UUID> uuidsOfSalesTaggedAsSpecCancellation = saleRepository.findUuidsOfSalesTaggedAsSpecialCancellationByPlaceAndAndDateRange(
                place,
                transSpecCancellationProcessed.getInitialDate(),
                transSpecCancellationProcessed.getEndDate()
        );

        // Stock is returned before the status update, so if no sale changes status the thrown
        // exception also undoes these stock credits within the transaction.
        returnSalesProductsOfSales(uuidsOfSalesTaggedAsSpecCancellation);
        updateSaleStatus(transSpecCancellationBody, place);
    }

    /**
     * Marks the place's sales in the request's date range as processed. The repository returns the
     * number of rows changed, and zero is treated as a failure.
     */
    public void updateSaleStatus(TransSpecCancellationDTO transSpecCancellationBody, Place place) {
        int count = saleRepository.tagSalesAsSpecCancelledProcessed(place, transSpecCancellationBody.getInitialDate(), transSpecCancellationBody.getEndDate());
        if (count == 0){
            throw new IllegalStateException("No se pudo actualizar el estado de las ventas");
        }
    }

    /**
     * Expands the range into one day entry per calendar date, inclusive: the start first, then the
     * end if it differs, then every date strictly between. For a start and end three days apart,
     * between is 3 and the loop runs for i = 0 and 1, adding start+1 and start+2, which gives four
     * entries. Equal dates give one entry, adjacent dates give two with no loop pass, and an end
     * before the start gives a negative count, so the loop does not run.
     */
    private void setDaysProcessed(TransSpecCancellationProcessed transSpecCancellationProcessed) {
        addDayProcessed(transSpecCancellationProcessed, transSpecCancellationProcessed.getInitialDate());
        if (!transSpecCancellationProcessed.getEndDate().equals(transSpecCancellationProcessed.getInitialDate())) {
            addDayProcessed(transSpecCancellationProcessed, transSpecCancellationProcessed.getEndDate());
        }
        long numberOfDaysBetweenOfDaysProcess  = ChronoUnit.DAYS.between(
                transSpecCancellationProcessed.getInitialDate(),
                transSpecCancellationProcessed.getEndDate());

        // Subtracting one leaves out the end date, which was already added above.
        for(int i = 0; i < (numberOfDaysBetweenOfDaysProcess - 1); i++) {
            LocalDate dayProcessedToadd = transSpecCancellationProcessed.getInitialDate().plusDays(i + 1);
            addDayProcessed(transSpecCancellationProcessed, dayProcessedToadd);
        }
    }

    /**
     * Each day entry gets a fresh UUID and a link back to its parent before it joins the parent's
     * list, which must already exist.
     */
    private void addDayProcessed(TransSpecCancellationProcessed transSpecCancellationProcessed, LocalDate processedDay) {
        TransSpecCancellationProcessedDay processedDayToAdd = new TransSpecCancellationProcessedDay();
        processedDayToAdd.setDay(processedDay);
        processedDayToAdd.setId(UUID.randomUUID());
        processedDayToAdd.setTransSpecCancellationProcessed(transSpecCancellationProcessed);
        transSpecCancellationProcessed.getDaysProcessed().add(processedDayToAdd);
    }

    /**
     * For each item from the request, assigns a new id, the parent link and the Item entity looked
     * up by itemUuid; an unknown UUID leaves the item null without an error.
     */
    private void setItemRelationOnItemsProcessed(TransSpecCancellationProcessed transSpecCancellationProcessed) {
        for (TransSpecCancellationProcessedItem itemToReturn: transSpecCancellationProcessed.getItemsProcessed()) {
            itemToReturn.setId(UUID.randomUUID());
            itemToReturn.setTransSpecCancellationProcessed(transSpecCancellationProcessed);
            Item item = itemRepository.findById(itemToReturn.getItemUuid()).orElse(null);
            itemToReturn.setItem(item);
        }
    }

    /**
     * Each UUID must resolve to a sale, otherwise IllegalStateException aborts the transaction; an
     * empty list returns without doing any work.
     */
    private void returnSalesProductsOfSales(List<UUID> uuidsOfSalesTaggedAsSpecCancellation) {
        if (!uuidsOfSalesTaggedAsSpecCancellation.isEmpty()) {
            for (UUID uuid : uuidsOfSalesTaggedAsSpecCancellation) {
                Sale sale = saleRepository.findById(uuid)
                        .orElse(null);
                if (sale == null){
                    throw new IllegalStateException(String.format("No se encontró venta con el id: %s ", uuid.toString()));
                }
                // Computed once per sale and passed as the first ReturnDTO argument for every
                // supply of every item in that sale.
                String realOperationUuidOnBatchDetails = getRealOperationUuidOnBatchDetail(sale);
                returnSuppliesFromSaleProductToStock(sale,  realOperationUuidOnBatchDetails);
            }
        }
    }

    /**
     * For each sold item, looks up the supplies its presentation is made of and returns each one
     * to stock, scaled by the sold quantity. For example, 2 units of a product that uses 0.5 of a
     * supply per unit give 1.0 to return. A supply whose presentation cannot be found throws
     * IllegalStateException.
     */
    private void returnSuppliesFromSaleProductToStock(
            Sale sale,
            String realOperationUuidOnBatchDetails
    ) {
        for(OperationItem saleProduct : sale.getItems()){
            List<KitComplexItemDTO> suppliesToReturn = presentationService.findSuppliesOfProduct(saleProduct.getPresentation());
            BigDecimal quantityToReturn = saleProduct.getQuantity();

            for (KitComplexItemDTO supplyToReturn:suppliesToReturn) {
                Presentation supply = presentationService.get(supplyToReturn.getPresentationUuid()).orElse(null);
                if (supply == null){
                    throw new IllegalStateException("No existe el insumo con uuid: " + supplyToReturn.getItemUuid());
                }
                //return the supply to stock
                ReturnDTO returnDTO = new ReturnDTO(
                        realOperationUuidOnBatchDetails,
                        saleProduct.getUuid().toString(),
                        supply.getItem().getDescription(),
                        supplyToReturn.getQuantity().multiply(quantityToReturn),
                        ItemDestiny.STOCK,
                        //get the uuid of item
                        supplyToReturn.getItemUuid()
                );
                // The place is set as a string; returnItemStock parses it back with
                // UUID.fromString to load the Place.
                returnDTO.setOpItem(saleProduct.getUuid().toString());
                returnDTO.setPlace(sale.getPlace().getUuid().toString());
                returnItemStock(returnDTO);
            }
        }
    }

    /**
     * A quick-service sale supplies its own UUID. Any other type of service takes the parent
     * operation's UUID, so such a sale needs a parent operation or this throws
     * NullPointerException.
     */
    private String getRealOperationUuidOnBatchDetail(Sale sale) {
        return sale.getTypeOfservice().equals(CheckTypeOfService.QUICKSERVICE) ?
                sale.getUuid().toString(): sale.getParentOperation().getUuid().toString();
    }

    /**
     * Return the stock item quantity and make a new movement to reflect the
     * movements on the stock
     *
     * @param returnDTO Contains the operation origin to return se stock
     *                  the amount to return  and the stock return destiny
     */
    private void returnItemStock(ReturnDTO returnDTO) {

        // Loads the movements that drew this supply for the operation. The batch of each one, in
        // the order the repository returns them, may receive part of the returned quantity.
        List<BatchMovementDetail> movements = batchMovementDetailRepository.getMovementsFromSupplyToReturn(returnDTO.getOperation(),
                returnDTO.getItem());

        //retornar las cantidades del movimiento antiguo a los nuevos
        Place place = placeRepository.findById(UUID.fromString(returnDTO.getPlace())).orElse(null);

        if (place == null){
            throw new IllegalStateException("No existe el sucursal con uuid: " + returnDTO.getPlace());
        }

        String inventory = configService.getEnterpriceInvetoryControll(place.getEnterprise().getUuid());


        // The amount still to be returned, which shrinks as batches absorb it.
        BigDecimal quantityToReturn = returnDTO.getAmount();

        for (BatchMovementDetail movement : movements) {

            Batch stock = movement.getBatch();
            // Net quantity of this batch still consumed by the operation: all debits minus all
            // credits, so earlier returns reduce it.
            BigDecimal debit = batchMovementDetailRepository.sumAllDebitFromAnOperation(stock, returnDTO.getOperation());
            BigDecimal credit = batchMovementDetailRepository.sumAllCreditFromAnOperation(stock, returnDTO.getOperation());
            BigDecimal updateSum = debit.subtract(credit);
            // The new movement copies the original's price and cost figures and records a
            // SPEC_RETURN with zero debit and the returned quantity as credit.
            BatchMovementDetail addMovement = new BatchMovementDetail();
            addMovement.setUuid(UUID.randomUUID());
            addMovement.setMovementDate(LocalDateTime.now());
            addMovement.setOperationUuid(returnDTO.getOperation());
            addMovement.setBatch(stock);
            addMovement.setUnitPrice(movement.getUnitPrice());
            addMovement.setDescription(returnDTO.getDescription());
            addMovement.setDebit(BigDecimal.ZERO);
            addMovement.setMovementType(BatchMovementType.SPEC_RETURN);
            addMovement.setOperationItem(UUID.fromString(returnDTO.getOperationItem()));
            // The enterprise's inventory-control setting read above names the CostType;
            // CostType.valueOf throws IllegalArgumentException if the setting matches no constant.
            addMovement.setCostType(CostType.valueOf(inventory));
            addMovement.setCost(movement.getCost());
            addMovement.setUnitPrice(movement.getUnitPrice());
            addMovement.setUnitCost(movement.getUnitCost());

            // Credits the smaller of the remaining quantity and the batch's net. With 5 to return
            // and a net of 3, diff is -2, so 3 is credited and 2 remain. A later batch with a net
            // of 4 then gives diff 2, takes the 2 and leaves 0.
            BigDecimal diff = updateSum.subtract(quantityToReturn);
            BigDecimal decrement;

            if (diff.compareTo(BigDecimal.ZERO) >= 0) {
                decrement = quantityToReturn;
                quantityToReturn = quantityToReturn.subtract(decrement);
            } else {
                quantityToReturn = quantityToReturn.subtract(updateSum);
                decrement = updateSum;
            }
            addMovement.setCredit(decrement);

            // A zero credit, which happens once nothing is left to return or when the batch has no
            // net use, skips the batch, so no empty movement or message is created.
            if (addMovement.getCredit().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // The batch's sold count drops by the credited amount, and its status is set to OPEN
            // whatever it was before.
            stock.setSaledItems(stock.getSaledItems().subtract(decrement));
            stock.setStatus(BatchStatus.OPEN);

            // No separate save is made for the movement; it is added to the batch's details before
            // the batch is saved.
            stock.getDetails().add(addMovement);
            stockRepository.save(stock);

            // Messages go out once for each batch that receives a credit.
            saveStockMessages(place, stock, addMovement);
        }
    }

    /**
     * Messages are sent only when the place's post flag is Boolean.TRUE, so null counts as false.
     * The origin stored for this call picks the local or the web helper.
     */
    private void saveStockMessages(Place place, Batch stock, BatchMovementDetail addMovement) {
        if (Boolean.TRUE.equals(place.getPost())) {
            if (transationOrigin.equals(OriginOperation.LOCALWEB)) {
                saveLocalStockMessage(stock, addMovement, place);
            } else {
                saveWebStockMessage(place, stock, addMovement);
            }
        }
    }

    /**
     * Sends UPDATE_BATCH for the batch and MAKE_DETAIL_BATCH for the new movement to the place's
     * channel, and sends nothing when the place has no channel.
     */
    private void saveLocalStockMessage(Batch stock, BatchMovementDetail addMovement, Place place) {
        Optional<Channel> channel = channelService.getChannelByPlace(place);

        if(channel.isPresent()) {
            messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, Arrays.asList(channel.get()));
            messageCreatorService.createBackendMessage(addMovement, MessageAction.MAKE_DETAIL_BATCH, Arrays.asList(channel.get()));
        }
    }

    /**
     * Sends the same two messages as saveLocalStockMessage, also only when the place has a
     * channel.
     */
    private void saveWebStockMessage(Place place, Batch stock, BatchMovementDetail addMovement) {
        Optional<Channel> channel = channelService.getChannelByPlace(place);

        if(channel.isPresent()) {
            messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, Arrays.asList(channel.get()));
            messageCreatorService.createBackendMessage(addMovement, MessageAction.MAKE_DETAIL_BATCH, Arrays.asList(channel.get()));
        }
    }

    /**
     * Queues one SPEC_CANCELLATION message carrying the saved record to the place's channel; when
     * there is no channel nothing is sent and processing goes on.
     */
    private void saveTransSpecCancelattionMessages(TransSpecCancellationProcessed transSpecCancellationProcessed) {
        Optional<Channel> channel = channelService.getChannelByPlace(transSpecCancellationProcessed.getPlace());

        if(channel.isPresent()) {
            messageCreatorService.createBackendMessage(transSpecCancellationProcessed, MessageAction.SPEC_CANCELLATION, Arrays.asList(channel.get()));

        }
    }
}
