/*
 * Keeps batch-based stock for each item in each warehouse: a Batch holds a received quantity, and
 * outgoing quantities are taken from the regular batch with the oldest reception date that is not
 * EMPTY. When no such batch remains, the per-warehouse AdjustmentBatch absorbs the rest. Every
 * change records a BatchMovementDetail, moves the ReservedItem running figure, saves the batch
 * and, in most flows, emits UPDATE_BATCH, MAKE_DETAIL_BATCH and UPDATE_RESERVED_ITEM backend
 * messages. The enterprise's inventory setting, FIFO unless configured otherwise, decides whether
 * details also carry average-cost fields and whether incoming stock recalculates the average and
 * pushes it onto open batches. The operation-level entry points register a ProcessedOperation
 * before touching stock, so an operation already marked SUCCESS is refused.
 */
package io.tellevan.UltimatePOS.stock.service.impl;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.Waste;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.dto.BatchAverageCostUpdateDTO;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.domain.dto.ReturnDTO;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.messages.util.SerializerAwareMessage;
import io.tellevan.UltimatePOS.service.AverageCostService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.stock.domain.AdjustmentBatch;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.domain.BatchStatus;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperation;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperationStatus;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NotEnoughStockException;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.stock.dto.BatchInfoState;
import io.tellevan.UltimatePOS.stock.dto.StockDTO;
import io.tellevan.UltimatePOS.stock.repository.ProcessedOperationRepository;
import io.tellevan.UltimatePOS.stock.repository.StockRepository;
import io.tellevan.UltimatePOS.stock.repository.WarehouseRepository;
import io.tellevan.UltimatePOS.stock.service.BatchMovementDetailService;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.service.ChannelService;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BatchServiceFifoImpl implements BatchService {
	private static final Logger LOGGER = LoggerFactory.getLogger(BatchServiceFifoImpl.class.getName());

	/**
	 * Map key for the true/false verdict returned by the existence checks; theresExistence(List,
	 * Warehouse) writes the same key as a literal string instead of using this constant.
	 */
	private static final String IS_VALID = "isValid";

	/**
	 * Map key for the text that explains a failed existence check; it is present only when the
	 * verdict is false.
	 */
	private static final String MESSAGE = "message";

	private static final Boolean TRUE = Boolean.TRUE;

	private static final Boolean FALSE = Boolean.FALSE;

	/**
	 * Number of decimal places used, with HALF_EVEN rounding, for every price and cost division
	 * here: untaxed purchase price, unit costs, price base and prorated shares.
	 */
	private static final int SCALE = 6;

	/**
	 * Shared entity manager. Some lookups unwrap its Session directly, so their batches stay
	 * attached to the current persistence context. Others open a fresh EntityManager from its
	 * factory and close that session before returning, which leaves the returned batches detached.
	 */
	@Autowired
	private EntityManager em;

	private StockRepository stockRepository;

	private ProcessedOperationRepository processedOperationRepository;

	private WarehouseRepository warehouseRepository;

	private BatchMovementDetailService batchMovementDetailService;

	private ReservedItemService reservedItemService;

	private PresentationService presentationService;

	private ItemService itemService;

	private WarehouseService warehouseService;

	private PlaceService placeService;

	private AverageCostService averageCostService;

	private ConfigService configService;

	private MessageCreatorService messageCreatorService;

	private ChannelService channelService;

	/**
	 * Supplies the SerializerAwareMessage that turns a BackendMessage back into its Operation;
	 * each handler asks for one through getObject() on every call instead of keeping one in a
	 * field.
	 */
	private ObjectFactory<SerializerAwareMessage> serializerAwareMessageFactory;

	// Service Setters
	@Autowired
	public void setChannelService(final ChannelService channelService) {
		this.channelService = channelService;
	}

	@Autowired
	public void setMessageCreatorService(final MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	@Autowired
	public void setAverageCostService(final AverageCostService averageCostService) {
		this.averageCostService = averageCostService;
	}

	@Autowired
	public void setConfigService(final ConfigService configService) {
		this.configService = configService;
	}

	@Autowired
	public void setStockRepository(final StockRepository stockRepository) {
		this.stockRepository = stockRepository;
	}

	@Autowired
	public void setSerializerAwareMessageFactory(
			final ObjectFactory<SerializerAwareMessage> serializerAwareMessageFactory) {
		this.serializerAwareMessageFactory = serializerAwareMessageFactory;
	}

	@Autowired
	public void setProcessedOperationRepository(final ProcessedOperationRepository processedOperationRepository) {
		this.processedOperationRepository = processedOperationRepository;
	}

	@Autowired
	public void setWarehouseRepository(final WarehouseRepository warehouseRepository) {
		this.warehouseRepository = warehouseRepository;
	}

	@Autowired
	public void setBatchMovementDetailService(final BatchMovementDetailService batchMovementDetailService) {
		this.batchMovementDetailService = batchMovementDetailService;
	}

	@Autowired
	public void setReservedItemService(final ReservedItemService reservedItemService) {
		this.reservedItemService = reservedItemService;
	}

	@Autowired
	public void setPresentationService(final PresentationService presentationService) {
		this.presentationService = presentationService;
	}

	@Autowired
	public void setItemService(final ItemService itemService) {
		this.itemService = itemService;
	}

	@Autowired
	public void setWarehouseService(final WarehouseService warehouseService) {
		this.warehouseService = warehouseService;
	}

	@Autowired
	public void setPlaceService(final PlaceService placeService) {
		this.placeService = placeService;
	}

	// Service Implementation
	@Override
	public void garantAdjustmentBatchesForOperation(final BackendMessage message) throws NonExistingWarehouse {

		// The Operation is rebuilt from the message in a fixed order: the message object is set,
		// hidrateObject() is called, and only then is getTheObject() cast to Operation.
		final SerializerAwareMessage sam = serializerAwareMessageFactory.getObject();
		sam.setMessageObj(message);
		sam.hidrateObject();

		Operation theOperation = (Operation) sam.getTheObject();

		// The operation's place must have a warehouse flagged as default; without one the method
		// throws before any adjustment batch is looked up or created.
		Optional<Warehouse> defaultWarehose = warehouseRepository
				.findByPlaceAndDefaultWarehouse(theOperation.getPlace().getUuid().toString(), Boolean.TRUE);
		if (!defaultWarehose.isPresent()) {
			throw new NonExistingWarehouse("The requested wharehouse doesn't exists");
		}

		// Makes sure an AdjustmentBatch exists for the item of every line, so later dispatches
		// always have a fallback batch. When an item appears on several lines, only the first call
		// creates the batch; later calls find it and return it.
		for (OperationItem item : theOperation.getItems()) {
			getOrCreateAdjustmentBatch(defaultWarehose.get(), item.getPresentation().getItem());
		}
	}

	@Override
	public void processOperation(final BackendMessage message)
			throws OperationAlreadyProcessedException, NonExistingWarehouse {
		// Same hydration order as above: set the message, hydrate it, then read the Operation.
		final SerializerAwareMessage sam = serializerAwareMessageFactory.getObject();
		sam.setMessageObj(message);
		sam.hidrateObject();

		Operation theOperation = (Operation) sam.getTheObject();

		Optional<Warehouse> defaultWarehose = warehouseRepository
				.findByPlaceAndDefaultWarehouse(theOperation.getPlace().getUuid().toString(), Boolean.TRUE);
		if (!defaultWarehose.isPresent()) {
			throw new NonExistingWarehouse("The requested wharehouse doesn't exists");
		}

		// Registration comes before any stock moves. An operation already recorded with SUCCESS
		// throws OperationAlreadyProcessedException here. A record in any other status is reused,
		// so an operation whose earlier run did not finish can be processed again.
		ProcessedOperation processedOperation = registerOperation(theOperation.getUuid().toString());

		for (OperationItem item : theOperation.getItems()) {
			// Converts the sold quantity into base item units: presentation size times line
			// quantity. For example, a presentation of 12 sold 2 times gives 24 units to dispatch.
			BigDecimal realQuantity = item.getPresentation().getQuantity().multiply(item.getQuantity());
			processItem(defaultWarehose.get(), item.getPresentation().getItem().getUuid().toString(), realQuantity,
					theOperation.getUuid().toString(), item.getUnitPrice(), BatchMovementType.SALE, item.getUuid());
		}

		// SUCCESS is set only after every line has been dispatched; an exception from processItem
		// leaves this method before the status is changed.
		processedOperation.setStatus(ProcessedOperationStatus.SUCCESS);
		processedOperation = processedOperationRepository.save(processedOperation);

		// Announces the processed operation, with the operation itself passed to the message
		// creator as the last argument.
		messageCreatorService.createBackendMessage(processedOperation, MessageAction.MAKE_PROCESSED_OPERATION,
				theOperation);

	}

	/**
	 * Returns the ProcessedOperation to use for an operation uuid without saving it; the caller
	 * sets its status and saves it once the stock work is done.
	 */
	private ProcessedOperation registerOperation(final String operationUuid)
			throws OperationAlreadyProcessedException {
		Optional<ProcessedOperation> existingOperation = processedOperationRepository
				.findByOperationUuid(operationUuid);

		ProcessedOperation processedOperation = new ProcessedOperation();
		if (existingOperation.isPresent()) {
			if (existingOperation.get().getStatus() == ProcessedOperationStatus.SUCCESS) {
				throw new OperationAlreadyProcessedException(
						String.format("The operation <%s> is already processed", operationUuid));
			} else {
				processedOperation = existingOperation.get();
			}
		} else {
			// A first-time record gets its own random uuid and the current time; the operation
			// uuid links it back to the operation being processed.
			processedOperation.setUuid(UUID.randomUUID());
			processedOperation.setOperationDate(LocalDateTime.now());
			processedOperation.setOperationUuid(operationUuid);
		}
		return processedOperation;
	}

	/**
	 * Dispatches quantity units of item from the warehouse, one batch per pass, until nothing is
	 * left, and returns one detail per batch touched. The ReservedItem is adjusted once for the
	 * whole quantity after the loop, not once per batch.
	 */
	private List<BatchMovementDetail> processItem(final Warehouse warehouse, final String item,
			final BigDecimal quantity, final String operationUuid, final BigDecimal saleUnitPrice,
			final BatchMovementType mvntType, final UUID opItem) throws OperationAlreadyProcessedException {
		List<BatchMovementDetail> movements = new ArrayList<>();

		BigDecimal leftQuantity = quantity;
		// LOOKING FOR INVENTORY CONTROLL
		Place p = placeService.get(warehouse.getPlace()).orElse(null);
		// Inventory mode resolution: an unresolved place means FIFO. A place whose enterprise has
		// no setting, or an empty one, also falls back to FIFO on the next line. The resulting
		// string must match a CostType name, because CostType.valueOf is called with it below.
		String inventory = Objects.nonNull(p) ? configService.getEnterpriceInvetoryControll(p.getEnterprise().getUuid())
				: "FIFO";
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";

		// Holds the average cost of the last batch dispatched from; it feeds the reservation
		// update after the loop. If quantity is zero or negative the loop never runs and ZERO is
		// passed.
		BigDecimal currentAvg = BigDecimal.ZERO;
		while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {
			Map<String, Boolean> load = new HashMap<>();
			load.put("details", Boolean.TRUE);
			// Takes the oldest regular batch that is not EMPTY; only when none exists does the
			// warehouse's adjustment batch take the remainder.
			Batch stock = findCurrentBatch(warehouse, item, load).orElse(null);
			if (stock == null) {
				stock = getAdjustmentBatch(warehouse, item);
			}
			currentAvg = stock.getAverageCost();
			// The loop advances only by the debit on the returned detail. For example, if 10 are
			// requested and the detail debits 4, the next pass asks the next batch found for 6.
			BatchMovementDetail detail = stock.dispatchItems(leftQuantity, saleUnitPrice, operationUuid, mvntType);
			detail.setCostType(CostType.valueOf(inventory));
			detail.setOperationItem(opItem);
			// In AVERAGE_COST mode the detail also gets cost = batch average × debit and unitCost
			// = batch average; in FIFO mode these fields are left as dispatchItems set them.
			if (inventory.equals(CostType.AVERAGE_COST.name()))
				setInfoFromAverageCostOnBatchDetails(detail, stock.getAverageCost(), detail.getDebit());

			leftQuantity = leftQuantity.subtract(detail.getDebit());
			movements.add(detail);
			// The first dispatch from a batch still marked RECEIVED turns it to OPEN; batches
			// already OPEN keep their status.
			if (stock.getStatus() == BatchStatus.RECEIVED) {
				stock.setStatus(BatchStatus.OPEN);
			}
			save(stock);

			// Messages go out in a fixed order: the updated batch first, then a 10 ms pause, then
			// the new detail.
			messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
			sleep();
			messageCreatorService.createBackendMessage(detail, MessageAction.MAKE_DETAIL_BATCH, warehouse);
		}

		// One reservation change for the whole requested quantity, using the amount
		// valueToSubstract derives from it and the average of the last batch touched.
		ReservedItem ri = reservedItemService.addToReservedItem(UUID.fromString(item), warehouse.getUuid(),
				reservedItemService.valueToSubstract(quantity), currentAvg);
		reservedItemService.save(ri);
		messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
		return movements;
	}

	/**
	 * Pauses 10 ms between related messages. An interruption is logged and the thread's interrupt
	 * flag is set again, so the caller carries on and can still see the interrupt.
	 */
	private void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupt!", e);
			 Thread.currentThread().interrupt();
		}
	}

	/**
	 * Applies one stock-count result. A negative quantity removes the missing units from the
	 * oldest batches, or from the adjustment batch when none is left. A positive quantity first
	 * covers any negative theoretical stock on the adjustment batch and puts the rest into a new
	 * batch. Every missing-warehouse failure is rethrown as ErrorExceptionRollback.
	 */
	@Transactional(rollbackFor = {ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	private List<BatchMovementDetail> processItemStockValuation(final Warehouse warehouse, final String item,
			String itemDescription, final BigDecimal quantity, final String operationUuid,
			final BatchMovementType mvntType, LocalDateTime date, BigDecimal theoreticalQuantity,
			StockValuationResult result) throws ErrorExceptionRollback  {
		List<BatchMovementDetail> movements = new ArrayList<>();

		Place place = placeService.get(warehouse.getPlace()).orElse(null);
		// Here the warehouse's place must resolve, because its enterprise is read without the FIFO
		// fallback that processItem uses for an unknown place.
		String inventory = configService.getEnterpriceInvetoryControll(place.getEnterprise().getUuid());
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";
		Boolean acOperations = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST) ? true : false;

		if (quantity.compareTo(BigDecimal.ZERO) < 0) {
			// REGISTRO NEGATIVO
			BigDecimal leftQuantity = quantity.negate();
			while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {
				Map<String, Boolean> load = new HashMap<>();
				load.put("details", Boolean.TRUE);
				// Uses the shared session, so the batch found stays attached; the query matches
				// the one in findCurrentBatch: exact Batch class, same warehouse and item, not
				// EMPTY, oldest reception date first.
				Batch stock = findBatchForRollbackProccess(warehouse, item, load).orElse(null);
				BigDecimal price = BigDecimal.ZERO;
				BatchMovementDetail detail = null;
				// With no regular batch left, the whole remainder is taken from the adjustment
				// batch in a single detail at price zero, and leftQuantity is set to zero so the
				// loop ends after this pass.
				if (stock == null) {
					try {
						stock = getOrCreateAdjustmentBatch(warehouse, item);
					} catch (NonExistingWarehouse e) {
						
						throw new ErrorExceptionRollback(e.getMessage());
					}

					detail = stock.debitItemsStockValuationAdjustment(leftQuantity, itemDescription, price,
							operationUuid, mvntType, date);
					detail.setOperationItem(result.getUuid());
					detail.setCostType(CostType.valueOf(inventory));

					if (Boolean.TRUE.equals(acOperations)) {
						setInfoFromAverageCostOnBatchDetails(detail, stock.getAverageCost(), detail.getDebit());
					}

					// The reservation moves by the negated debit, together with the adjustment
					// batch's average cost.
					ReservedItem ri = reservedItemService.addToReservedItem(UUID.fromString(stock.getItem()),
							stock.getWarehouse().getUuid(), detail.getDebit().negate(), stock.getAverageCost());
					leftQuantity = BigDecimal.ZERO;
					
					reservedItemService.save(ri);
					messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);

				} else {
					// The removal price is the unit price of the batch's BUY detail when one
					// exists. Otherwise it is purchase price ÷ batch size at 2 decimals; for
					// example, 120.00 ÷ 24 = 5.00. A batch size of zero raises
					// ArithmeticException, which is rethrown as ErrorExceptionRollback.
					BatchMovementDetail buyDetatil = findBuyDetailBatch(stock);
					if (buyDetatil != null) {
						price = buyDetatil.getUnitPrice();
					} else {
						try {
							price = stock.getPurchasePrice().divide(stock.getBatchSize(), 2, RoundingMode.HALF_EVEN);
						}catch (ArithmeticException e) {
							throw new ErrorExceptionRollback(e.getMessage());
						}
					}

					// dispatchItemsStockValuation may take less than leftQuantity from this batch;
					// the debit it records is subtracted below, and the next pass moves on to the
					// following batch.
					detail = stock.dispatchItemsStockValuation(leftQuantity, itemDescription, price, operationUuid,
							mvntType, date);
					detail.setOperationItem(result.getUuid());
					detail.setCostType(CostType.valueOf(inventory));

					if (Boolean.TRUE.equals(acOperations)) {
						setInfoFromAverageCostOnBatchDetails(detail, stock.getAverageCost(), detail.getDebit());
					}

					ReservedItem ri = reservedItemService.addToReservedItem(UUID.fromString(stock.getItem()),
							stock.getWarehouse().getUuid(), detail.getDebit().negate(), stock.getAverageCost());
					reservedItemService.save(ri);

					messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);

					leftQuantity = leftQuantity.subtract(detail.getDebit());
				}

				// Each pass, from either branch, adds its detail to the result, saves the batch
				// and emits the batch message, then the pause, then the detail message.
				movements.add(detail);
				save(stock);
				messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
				sleep();
				messageCreatorService.createBackendMessage(detail, MessageAction.MAKE_DETAIL_BATCH, warehouse);

			}
		} else if (quantity.compareTo(BigDecimal.ZERO) > 0) {

			AverageCost avg = null;

			// REGISTRO POSITIVO
			BigDecimal toAdd;
			BigDecimal toAdjustment;

			// A negative theoretical quantity is a deficit already booked on the adjustment batch,
			// and the counted quantity pays it off first. For example, counted 10 with theoretical
			// −3 gives toAdd 7 and toAdjustment 3. Counted 10 with theoretical −12 gives toAdd −2,
			// so no new batch is created, and 12 are credited. With theoretical zero or above, all
			// 10 go into a new batch.
			if (theoreticalQuantity.compareTo(BigDecimal.ZERO) < 0) {
				toAdd = quantity.add(theoreticalQuantity);
				toAdjustment = theoreticalQuantity.negate();
			} else {
				toAdd = quantity;
				toAdjustment = BigDecimal.ZERO;
			}
			if (toAdd.compareTo(BigDecimal.ZERO) > 0) {
				try {
					// Creates a fresh regular batch dated at the count date for the surplus,
					// costed at the result's variance cost.
					makeAdjustmentPositive(toAdd, item, itemDescription, warehouse, date, operationUuid, result,
							inventory, acOperations, place);
				} catch (NonExistingWarehouse e) {
					throw new ErrorExceptionRollback(e.getMessage());
				}

			}

			if (toAdjustment.compareTo(BigDecimal.ZERO) > 0) {
				Batch stockAdjustment = null;
				BatchMovementDetail detailAdjustment = null;

				try {
					// The deficit part is credited to the adjustment batch at price zero, and the
					// reservation rises by the same credit.
					stockAdjustment = getOrCreateAdjustmentBatch(warehouse, item);
					detailAdjustment = stockAdjustment.creditItemsStockValuationAdjustment(toAdjustment,
							itemDescription, BigDecimal.ZERO, operationUuid, mvntType, date);
					detailAdjustment.setOperationItem(result.getUuid());
					detailAdjustment.setCostType(CostType.valueOf(inventory));

					if (Boolean.TRUE.equals(acOperations)) {
						setInfoFromAverageCostOnBatchDetails(detailAdjustment, stockAdjustment.getAverageCost(),
								detailAdjustment.getCredit());
					}

					ReservedItem ri = reservedItemService.addToReservedItem(
							UUID.fromString(stockAdjustment.getItem()), stockAdjustment.getWarehouse().getUuid(),
							detailAdjustment.getCredit(), stockAdjustment.getAverageCost());

					reservedItemService.save(ri);
					messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
					save(stockAdjustment);
					messageCreatorService.createBackendMessage(stockAdjustment, MessageAction.UPDATE_BATCH, warehouse);
					sleep();
					messageCreatorService.createBackendMessage(detailAdjustment, MessageAction.MAKE_DETAIL_BATCH,
							warehouse);
				} catch (NonExistingWarehouse e) {
					throw new ErrorExceptionRollback(e.getMessage());
				}

			}

		}

		return movements;
	}

	/**
	 * Convenience overload; it looks up by the warehouse's uuid and passes eagerload on unchanged.
	 */
	@Transactional
	public Optional<Batch> findCurrentBatch(Warehouse warehouse, String item, Map<String, Boolean> eagerload) {
		return findCurrentBatch(warehouse.getUuid(), item, eagerload);
	}

	/**
	 * Oldest regular batch that is not EMPTY, read through the shared session so that changes made
	 * to it are tracked in the current transaction. Unlike findCurrentBatch, the details
	 * collection is not join-fetched here.
	 */
	@Transactional(rollbackFor = { ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	private Optional<Batch> findBatchForRollbackProccess(Warehouse warehouse, String item,
			Map<String, Boolean> eagerload) {
		Session session = em.unwrap(Session.class);
		Criteria crit = session.createCriteria(Batch.class).createAlias("warehouse", "w")
				.add(Restrictions.eq("class", Batch.class)).add(Restrictions.eq("w.uuid", warehouse.getUuid()))
				.add(Restrictions.eq("item", item)).add(Restrictions.ne("status", BatchStatus.EMPTY))
				.addOrder(Order.asc("receptionDate")).setMaxResults(1);
		List<Batch> stockResult = crit.list();

		Optional<Batch> stock = Optional.ofNullable(null);
		if (!stockResult.isEmpty()) {
			stock = Optional.of(stockResult.get(0));
		}
		return stock;
	}

	/**
	 * Adjustment batch for the warehouse and item, matched by warehouse uuid through the alias and
	 * read through the shared session; returns an empty Optional when none exists.
	 */
	@Transactional(rollbackFor = { ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	private Optional<Batch> findAdjustmentBatchForRollbackProccess(Warehouse warehouse, String item) {
		Session session = em.unwrap(Session.class);
		Criteria crit = session.createCriteria(AdjustmentBatch.class).createAlias("warehouse", "w")
				.add(Restrictions.eq("w.uuid", warehouse.getUuid())).add(Restrictions.eq("item", item)).setMaxResults(1);
		List<Batch> stockResult = crit.list();

		Optional<Batch> stock = Optional.ofNullable(null);
		if (!stockResult.isEmpty()) {
			stock = Optional.of(stockResult.get(0));
		}
		return stock;
	}

	@Override
	@Transactional
	public Optional<Batch> findCurrentBatch(UUID warehouse, String item, Map<String, Boolean> eagerload) {
		// A separate EntityManager and session are opened and the session is closed in finally, so
		// the returned batch is detached; its details are fetched by join before the close, so
		// they can still be read.
		EntityManager entityManager = em.getEntityManagerFactory().createEntityManager();
		Session session = entityManager.unwrap(Session.class);
		try {
			// The restriction on "class" keeps only rows that are exactly Batch, so an
			// AdjustmentBatch is never returned. EMPTY batches are skipped, and the oldest
			// reception date wins. The details collection is join-fetched on every call.
			Criteria crit = session.createCriteria(Batch.class).createAlias("warehouse", "w")
					.add(Restrictions.eq("class", Batch.class)).add(Restrictions.eq("w.uuid", warehouse))
					.add(Restrictions.eq("item", item)).add(Restrictions.ne("status", BatchStatus.EMPTY))
					.addOrder(Order.asc("receptionDate")).setMaxResults(1);
			crit.setFetchMode("details", FetchMode.JOIN);

			List<Batch> stockResult = crit.list();
			Optional<Batch> stock = Optional.ofNullable(null);
			if (!stockResult.isEmpty())
				stock = Optional.of(stockResult.get(0));
			return stock;
		} finally {
			session.close();
		}

	}

	@Override
	@Transactional
	public BatchMovementDetail findBuyDetailBatch(final Batch batch) {
		// Returns the first BUY detail recorded on the batch, or null when the batch has none,
		// through a separate session that is closed before returning.
		EntityManager entityManager = em.getEntityManagerFactory().createEntityManager();
		Session session = entityManager.unwrap(Session.class);
		try {
			Criteria crit = session.createCriteria(BatchMovementDetail.class).add(Restrictions.eq("batch", batch))
					.add(Restrictions.eq("movementType", BatchMovementType.BUY)).setMaxResults(1);

			final BatchMovementDetail buyDetail = (BatchMovementDetail) crit.uniqueResult();
			return buyDetail;
		} finally {
			session.close();
		}

	}

	/**
	 * Finds the next regular batch at or after the given batch's reception date that is not EMPTY
	 * and not in uuidList. Because the comparison is ≥, batches received at the same instant
	 * qualify, and the given batch itself is excluded only when its uuid is in the list. Example:
	 * A and B both received on day 1, C on day 2; from A with list [A], B is returned.
	 */
	@Transactional
	private Optional<Batch> getNextStock(UUID warehouse, Batch stockBatch, List<UUID> uuidList,
			Map<String, Boolean> eagerload, String item) {
		EntityManager entityManager = em.getEntityManagerFactory().createEntityManager();
		Session session = entityManager.unwrap(Session.class);
		try {
			Criteria crit = session.createCriteria(Batch.class).createAlias("warehouse", "w")
					.add(Restrictions.eq("class", Batch.class)).add(Restrictions.eq("w.uuid", warehouse))
					.add(Restrictions.eq("item", item));
			if (uuidList != null && !uuidList.isEmpty())
				crit.add(Restrictions.not(Restrictions.in("uuid", uuidList)));

			crit.add(Restrictions.ge("receptionDate", stockBatch.getReceptionDate()))
					.add(Restrictions.ne("status", BatchStatus.EMPTY)).addOrder(Order.asc("receptionDate")).setMaxResults(1);
			crit.setFetchMode("details", FetchMode.JOIN);

			List<Batch> stockResult = crit.list();
			Optional<Batch> stock = Optional.ofNullable(null);
			if (!stockResult.isEmpty())
				stock = Optional.of(stockResult.get(0));

			return stock;
		} finally {
			session.close();
		}
	}

	public Batch getOrCreateAdjustmentBatch(Warehouse warehouse, Item item) throws NonExistingWarehouse {
		// Overload that keys the adjustment batch by the item's uuid string.
		return getOrCreateAdjustmentBatch(warehouse, item.getUuid().toString());
	}

	/**
	 * Returns the warehouse's adjustment batch for the item, creating one when absent. A new one
	 * has size zero and the current time for both dates. Its average comes from the item's average
	 * cost at the warehouse's place, or ZERO when there is none. Description and tax rates come
	 * from the item, with −1 standing for a rate the item lacks. The new batch is saved and
	 * announced with MAKE_BATCH.
	 */
	public Batch getOrCreateAdjustmentBatch(Warehouse warehouse, String itemUuid) throws NonExistingWarehouse {
		Batch adjustmentBatch;
		adjustmentBatch = getAdjustmentBatch(warehouse, itemUuid);
		if (adjustmentBatch == null) {
			Item item = itemService.get(itemUuid).orElse(null);
			AverageCost a = averageCostService.findByItemAndPlace(UUID.fromString(itemUuid),
					UUID.fromString(warehouse.getPlace()));
			adjustmentBatch = new AdjustmentBatch();
			adjustmentBatch.setItem(itemUuid);
			adjustmentBatch.setWarehouse(warehouse);
			adjustmentBatch.setRequestedDate(LocalDateTime.now());
			adjustmentBatch.setReceptionDate(LocalDateTime.now());
			adjustmentBatch.setBatchSize(BigDecimal.ZERO);
			adjustmentBatch.setAverageCost(Objects.nonNull(a) ? a.getCostAverage() : BigDecimal.ZERO);
			if (item != null) {

				adjustmentBatch.setItemDescription(item.getDescription());
				adjustmentBatch
						.setTaxrateIeps(item.getIeps() != null ? item.getIeps().getTaxrate() : BigDecimal.valueOf(-1));
				adjustmentBatch
						.setTaxrateIva(item.getIva() != null ? item.getIva().getTaxrate() : BigDecimal.valueOf(-1));
			}

			adjustmentBatch = save(adjustmentBatch);

			messageCreatorService.createBackendMessage(adjustmentBatch, MessageAction.MAKE_BATCH, warehouse);
		}

		return adjustmentBatch;
	}

	/**
	 * Same lookup-or-create as above, but it sends no MAKE_BATCH message and sets no description
	 * or tax rates on a new adjustment batch.
	 */
	public Batch getOrCreateAdjustmentBatchWithoutMessage(Warehouse warehouse, String item)
			throws NonExistingWarehouse {
		Batch adjustmentBatch;
		adjustmentBatch = getAdjustmentBatch(warehouse, item);
		if (adjustmentBatch == null) {
			AverageCost a = averageCostService.findByItemAndPlace(UUID.fromString(item),
					UUID.fromString(warehouse.getPlace()));
			adjustmentBatch = new AdjustmentBatch();
			adjustmentBatch.setItem(item);
			adjustmentBatch.setWarehouse(warehouse);
			adjustmentBatch.setAverageCost(Objects.nonNull(a) ? a.getCostAverage() : BigDecimal.ZERO);
			adjustmentBatch.setRequestedDate(LocalDateTime.now());
			adjustmentBatch.setReceptionDate(LocalDateTime.now());
			adjustmentBatch.setBatchSize(BigDecimal.ZERO);
			adjustmentBatch = save(adjustmentBatch);
		}

		return adjustmentBatch;
	}

	/**
	 * Matches the adjustment batch by warehouse entity and item through a separate, closed
	 * session; it returns the first row, or null when there is none, and never creates a batch.
	 */
	public Batch getAdjustmentBatch(Warehouse warehouse, String item) {
		Batch foundBatch = null;
		EntityManager entityManager = em.getEntityManagerFactory().createEntityManager();
		Session session = entityManager.unwrap(Session.class);
		try {
			Criteria crit = session.createCriteria(AdjustmentBatch.class).add(Restrictions.eq("warehouse", warehouse))
					.add(Restrictions.eq("item", item));
			crit.setFetchMode("details", FetchMode.JOIN);
			List<Batch> batchResult = crit.list();
			if (batchResult.size() > 0)
				foundBatch = batchResult.get(0);
			return foundBatch;
		} finally {
			session.close();
		}
	}

	// CRUD Implementation
	@Override
	public Optional<Batch> get(final String id) {
		// The id must be a valid UUID string; UUID.fromString throws IllegalArgumentException
		// otherwise.
		return stockRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<Batch> getAll() {
		return stockRepository.findAll();
	}

	@Override
	public void delete(final String id) {
		stockRepository.deleteById(UUID.fromString(id));
	}

	/**
	 * Every batch write in this class goes through here. A missing uuid is generated, and the item
	 * string is trimmed so that lookups by item match. The item must not be null, because trim()
	 * is called on it.
	 */
	@Override
	public Batch save(final Batch stock) {
		if (stock.getUuid() == null) {
			stock.setUuid(UUID.randomUUID());
		}
		stock.setItem(stock.getItem().trim());

		return stockRepository.save(stock);

	}

	@Override
	public void validateExistence(final Warehouse warehouse, final String item, final BigDecimal quantity)
			throws NotEnoughStockException {
		// Compares against gross stock only; reservations are not subtracted on this path.
		if (!theresExistence(warehouse, item, quantity)) {
			throw new NotEnoughStockException(
					String.format(
							"There is not enough items to fullfill the requirement place: <%s>, items: <%s>", warehouse
									.getUuid(),
							item));

		}
	}

	/**
	 * Gross stock from the repository compared with the requested quantity. No stock figure means
	 * false, and an exact match counts as enough; for example, stock 5 with request 5 gives true.
	 */
	private Boolean theresExistence(final Warehouse warehouse, final String item, final BigDecimal quantity) {
		Optional<BigDecimal> itemStock = stockRepository.getCurrentStock(warehouse, item);
		if (!itemStock.isPresent()) {
			return Boolean.FALSE;
		}

		return itemStock.get().compareTo(quantity) >= 0;
	}

	@Override
	public BigDecimal findCurrentStock(final String warehouseUuid, final String item) throws NonExistingWarehouse {
		// Returns available stock: gross stock minus the reserved figure for the item in this
		// warehouse. For example, stock 50 with 8 reserved gives 42. With no stock figure it
		// returns zero without looking up reservations, and a null reservation leaves gross stock
		// unchanged.
		Optional<Warehouse> warehouse = warehouseRepository.findById(UUID.fromString(warehouseUuid));
		if (!warehouse.isPresent()) {
			LOGGER.warn("There is not warehouse with uuid {}", warehouseUuid);
			throw new NonExistingWarehouse("The requested warehouse doesn't exists");
		}
		Optional<BigDecimal> itemStock = stockRepository.getCurrentStock(warehouse.get(), item);
		if (!itemStock.isPresent()) {
			return BigDecimal.ZERO;
		}
		BigDecimal reserved = reservedItemService.getReservedByWarehouse(UUID.fromString(item),
				UUID.fromString(warehouseUuid));
		if (reserved == null)
			return itemStock.get();
		return itemStock.get().subtract(reserved);
	}

	@Override
	public Boolean theresExistenceWithApartedItems(final String warehouseUuid, final String item,
			final BigDecimal quantity) throws NonExistingWarehouse {
		// Uses net available stock, so reservations reduce what counts as enough; equality passes.
		BigDecimal itemStock = findCurrentStock(warehouseUuid, item);
		return itemStock.compareTo(quantity) >= 0;
	}

	@Override
	public BigDecimal getAvailability(UUID itemUuid, UUID warehouseUuid) throws NonExistingWarehouse {
		return findCurrentStock(warehouseUuid.toString(), itemUuid.toString());
	}

	@Override
	public BigDecimal getAvailabilityByPresentation(UUID presentationUuid, UUID warehouseUuid)
			throws NonExistingWarehouse {
		// Availability counted in presentations: available base units ÷ presentation size at 3
		// decimals, HALF_EVEN. For example, 42 units with a presentation of 12 gives 3.500.
		Presentation presentation = presentationService.get(presentationUuid.toString()).orElse(null);
        Item item = itemService.getItemFromPresentation(presentation);	
        BigDecimal availability = findCurrentStock(warehouseUuid.toString(), item.getUuid().toString());
        return availability.divide(presentation.getQuantity(),3,RoundingMode.HALF_EVEN);
	}

	@Override
	public Map<String, Object> theresExistence(List<OperationItem> operationItems, Warehouse warehouse)
			throws NonExistingWarehouse {
		Map<String, Object> response = new HashMap<>();
		BigDecimal quantity;
		Item item;
		// Only SUPPLY lines are checked, grouped by item uuid so that several lines of one item
		// are tested together.
		Map<String, List<OperationItem>> mapKey = operationItems.stream()
				.filter(opItem -> opItem.getWaySale().equals(WaySaleItem.SUPPLY))
				.collect(Collectors.groupingBy(opItem -> opItem.getPresentation().getItem().getUuid().toString()));
		Iterator<Entry<String, List<OperationItem>>> itr = mapKey.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<String, List<OperationItem>> entryList = itr.next();
			String itemUuid = entryList.getKey();
			List<OperationItem> listItem = entryList.getValue();
			item = itemService.get(itemUuid).orElse(null);
			quantity = BigDecimal.ZERO;
			for (OperationItem opItem : listItem) {
				// Sums base units over the item's lines; for example, 2 × 6 and 1 × 12 give 24.
				quantity = quantity.add(opItem.getPresentation().getQuantity().multiply(opItem.getQuantity()));
			}
			if (quantity.compareTo(BigDecimal.ZERO) > 0) {
				// Stops at the first item whose available stock, net of reservations, falls short,
				// and returns isValid false with a message naming that item; items with a total of
				// zero or less are not checked.
				if (!theresExistenceWithApartedItems(warehouse.getUuid().toString(), itemUuid, quantity)) {
					response.put("isValid", false);
					response.put("message", String.format("No hay disponibilidad de %s ", item.getDescription()));
					return response;
				}
			}
		}
		response.put("isValid", true);
		return response;
	}

	@Override
	public List<BatchMovementDetail> processItem(final String warehouseUuid, final String item,
			final BigDecimal quantity, final String operationUuid, final BigDecimal salePrice,
			final BatchMovementType batchMvntType, final UUID opItem)
			throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse {
		LOGGER.info(String.format("procesando peticion para warehouse <%s>, item <%s>", warehouseUuid, item));

		// An unknown warehouse uuid produces an empty list without an exception, even though
		// NonExistingWarehouse is declared.
		Optional<Warehouse> warehouse = warehouseRepository.findById(UUID.fromString(warehouseUuid));
		List<BatchMovementDetail> movementDetails = new ArrayList<>();
		if (warehouse.isPresent()) {
			movementDetails.addAll(processItem(warehouse.get(), item, quantity, operationUuid, salePrice, batchMvntType, opItem));
		}

		return movementDetails;
	}

	@Override
	@Transactional(rollbackFor = { ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	public List<BatchMovementDetail> processItemStockValuation(final String warehouseUuid, final String item,
			String itemDescription, final BigDecimal quantity, final String operationUuid,
			final BatchMovementType batchMvntType, LocalDateTime date, BigDecimal theoreticalQuantity,
			final StockValuationResult result) throws ErrorExceptionRollback {
		LOGGER.info(String.format("procesando peticion para warehouse <%s>, item <%s>", warehouseUuid, item));

		// As above, an unknown warehouse yields an empty list; the single-batch work happens in
		// the private overload.
		Optional<Warehouse> warehouse = warehouseRepository.findById(UUID.fromString(warehouseUuid));
		List<BatchMovementDetail> movementDetails = new ArrayList<>();
		if (warehouse.isPresent()) {
			movementDetails.addAll(processItemStockValuation(warehouse.get(), item, itemDescription, quantity,
					operationUuid, batchMvntType, date, theoreticalQuantity, result));
		}

		return movementDetails;
	}

	@Override
	public void processWaste(final Waste waste) {
		for (OperationItem opI : waste.getItems()) {
			// The presentation is reloaded by uuid, so its size and item come from storage rather
			// than from the waste line.
			String presentation = opI.getPresentation().getUuid().toString();
			Presentation _presentation = presentationService.get(presentation).orElse(null);
			String item = _presentation.getItem().getUuid().toString();
			// Wasted base units are rounded to 3 decimals HALF_EVEN; for example, 1.5 × 0.3333 =
			// 0.49995 becomes 0.500.
			BigDecimal realQuantity = opI.getQuantity().multiply(_presentation.getQuantity()).setScale(3,
					RoundingMode.HALF_EVEN);
			Warehouse warehouse = waste.getWarehouse();
			try {
				wasteItem(warehouse, item, realQuantity, waste.getUuid().toString(), BigDecimal.ZERO, opI.getNotes(),
						opI.getUuid());
			} catch (NotEnoughStockException e) {
				// A shortage on one line is printed and does not stop the remaining lines.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes quantity from the oldest regular batches as waste; whatever no batch can cover is
	 * booked on the adjustment batch as a WASTED detail. The reservation then drops by the whole
	 * quantity, but only when an average cost is available.
	 */
	private void wasteItem(Warehouse warehouse, String item, BigDecimal quantity, String operationUuid,
			BigDecimal saleUnitPrice, String description, UUID opItem) throws NotEnoughStockException {

		BigDecimal leftQuantity = quantity;
		// LOOKING FOR INVENTORY CONTROLL
		Place p = placeService.get(warehouse.getPlace()).orElse(null);
		String inventory = p == null ? "FIFO" : configService.getEnterpriceInvetoryControll(p.getEnterprise().getUuid());
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";

		Boolean acOperations = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST) ? true
				: false;
		// The place must resolve here, because its uuid is read to fetch the item's average cost
		// at that place.
		AverageCost supplyAverageCost = averageCostService.findByItemAndPlace(UUID.fromString(item), p.getUuid());

		while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {

			Map<String, Boolean> load = new HashMap<>();
			load.put("details", Boolean.TRUE);
			Batch stock = findCurrentBatch(warehouse, item, load).orElse(null);

			if (stock != null) {

				if (Boolean.TRUE.equals(acOperations)) {
					// In AVERAGE_COST mode a missing average cost is replaced by a new
					// AverageCost, so the reservation update after the loop still runs.
					supplyAverageCost = (Objects.nonNull(supplyAverageCost)) ? supplyAverageCost : new AverageCost();
				}

				// wasteItems returns the quantity it could not cover from this batch; that value
				// becomes the new leftQuantity, and the next pass looks for the next batch.
				leftQuantity = stock.wasteItems(leftQuantity, saleUnitPrice, operationUuid, description,
						Objects.nonNull(supplyAverageCost) ? supplyAverageCost.getCostAverage() : BigDecimal.ZERO,
						inventory);
				save(stock);
			} else
				try {
					// With no regular batch left, the remainder is booked on the adjustment batch,
					// priced at its average cost, and added to its sold items.
					stock = getOrCreateAdjustmentBatch(warehouse, item);
					if (stock != null) {
						BatchMovementDetail saleDetail = new BatchMovementDetail();
						saleDetail.setUuid(UUID.randomUUID());
						saleDetail.setBatch(stock);
						saleDetail.setUnitPrice(stock.getAverageCost());
						saleDetail.setPriceBase(stock.getAverageCost());
						saleDetail.setOperationUuid(operationUuid);
						saleDetail.setDescription(description);
						saleDetail.setMovementType(BatchMovementType.WASTED);
						saleDetail.setCostType(CostType.valueOf(inventory));
						saleDetail.setDebit(leftQuantity);
						saleDetail.setOperationItem(opItem);

						stock.setSaledItems(stock.getSaledItems().add(leftQuantity));

						if (Boolean.TRUE.equals(acOperations)) {
							setInfoFromAverageCostOnBatchDetails(saleDetail, stock.getAverageCost(),
									saleDetail.getDebit());
						}

						// The detail is added to the batch's details before the batch is saved; no
						// separate detail save happens here.
						stock.getDetails().add(saleDetail);
						save(stock);
						leftQuantity = BigDecimal.ZERO;
					}
				} catch (NonExistingWarehouse e) {
					// A missing warehouse is only logged; the remainder is dropped so that the
					// loop ends.
					LOGGER.error(e.getMessage());
					leftQuantity = BigDecimal.ZERO;
				}

		}
		// END INVENTORY CONTROLL

		if (supplyAverageCost != null) {
			// The reservation drops by the full wasted quantity in one step, valued at the place's
			// average cost.
			ReservedItem ri = reservedItemService.addToReservedItem(UUID.fromString(item), warehouse.getUuid(),
					quantity.negate(), supplyAverageCost.getCostAverage());
			reservedItemService.save(ri);
			messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
		}

	}

	@Override
	@Transactional
	public void cancelOperation(final BackendMessage message)
			throws NotEnoughStockException, OperationAlreadyProcessedException {
		SerializerAwareMessage sam = serializerAwareMessageFactory.getObject();
		// setMessageObj returns the message wrapper, which is then hydrated before the Operation
		// is read.
		sam = sam.setMessageObj(message);
		sam.hidrateObject();

		Operation theOperation = (Operation) sam.getTheObject();
		String operationUUID = theOperation.getUuid().toString();

		Session session = em.unwrap(Session.class);
		// All SALE details of the operation, read through the shared session; each one is reversed
		// on the batch it came from.
		Criteria criteria = session.createCriteria(BatchMovementDetail.class).createAlias("batch", "batch")
				.add(Restrictions.eq("operationUuid", operationUUID))
				.add(Restrictions.eq("movementType", BatchMovementType.SALE));
		List<BatchMovementDetail> detail = criteria.list();
		for (BatchMovementDetail stockMovementDetail : detail) {
			Batch stock = stockMovementDetail.getBatch();
			// Each sale is undone with a RETURN of the same debit and unit price, described as
			// "CANCEL". No ReservedItem is changed on this path.
			BatchMovementDetail saleDetail = stock.returnItems(stockMovementDetail.getDebit(),
					stockMovementDetail.getUnitPrice(), operationUUID, BatchMovementType.RETURN, "CANCEL");
			save(stock);
			messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, theOperation);
			sleep();
			messageCreatorService.createBackendMessage(saleDetail, MessageAction.MAKE_DETAIL_BATCH, theOperation);
		}
	}

	/**
	 * Same reversal as cancelOperation, but it takes the Operation directly. Any exception is
	 * rewrapped as ErrorExceptionRollback, which this method's transaction names for rollback.
	 */
	@Override
	@Transactional(rollbackFor = {
			ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	public void cancelOperationRollback(final Operation operation) throws ErrorExceptionRollback {
		try {
		String operationUUID = operation.getUuid().toString();

		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(BatchMovementDetail.class).createAlias("batch", "batch")
				.add(Restrictions.eq("operationUuid", operationUUID))
				.add(Restrictions.eq("movementType", BatchMovementType.SALE));
		List<BatchMovementDetail> detail = criteria.list();
		for (BatchMovementDetail stockMovementDetail : detail) {
			Batch stock = stockMovementDetail.getBatch();
			BatchMovementDetail saleDetail = stock.returnItems(stockMovementDetail.getDebit(),
					stockMovementDetail.getUnitPrice(), operationUUID, BatchMovementType.RETURN, "CANCEL");

			save(stock);
			messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, operation);
			sleep();
			messageCreatorService.createBackendMessage(saleDetail, MessageAction.MAKE_DETAIL_BATCH, operation);
		}
		} catch (Exception e) {
			
			throw new  ErrorExceptionRollback(e.getLocalizedMessage());
		}
	}

	/**
	 * Creates a regular batch for counted surplus. Its size is quantity and its purchase price is
	 * quantity × variance cost; for example, 7 × 12.50 = 87.50. Costs are derived from the item's
	 * tax rates. In AVERAGE_COST mode the average is recalculated and pushed to the item's open
	 * batches. A STOCKVALUATION credit detail records the entry, and the batch, the reservation
	 * and the detail are announced.
	 */
	private Batch makeAdjustmentPositive(BigDecimal quantity, String itemUuid, String itemDescription,
			Warehouse warehouse, LocalDateTime date, String operationUuid, StockValuationResult stockValuationResult,
			String inventory, Boolean acOperations, Place place) throws NonExistingWarehouse {
		Batch batch = new Batch();
		Item item = itemService.get(itemUuid).orElse(null);
		batch.setUuid(UUID.randomUUID());
		batch.setBatchSize(quantity);
		batch.setItem(itemUuid);
		batch.setItemDescription(itemDescription);
		batch.setWarehouse(warehouse);
		batch.setPurchasePrice(quantity.multiply(stockValuationResult.getVarianceCost()));
		batch.setRequestedDate(date);
		batch.setReceptionDate(date);
		batch.setBatchNumber("");
		// The catalog description replaces itemDescription on the batch, while the detail keeps
		// the passed itemDescription. The item must exist, because its description and tax rates
		// are read.
		batch.setItemDescription(item.getDescription());

		setCostInfo(quantity, batch,
				item.getIeps() != null ? item.getIeps().getTaxrate() : BigDecimal.valueOf(-1),
				item.getIva() != null ? item.getIva().getTaxrate() : BigDecimal.valueOf(-1),
				stockValuationResult.getVarianceCost());

		AverageCost avg = null;
		if (Boolean.TRUE.equals(acOperations)) {
			// The new average is computed from the untaxed unit cost set by setCostInfo and the
			// added quantity, stored on the batch, saved, and then copied onto every RECEIVED or
			// OPEN batch of the item at the place.
			avg = averageCostService.calculateAverageCost(itemDescription, item.getUuid(), place,
					batch.getUnitCostNoTaxed(), quantity, UUID.fromString(operationUuid));

			batch.setAverageCost(avg.getCostAverage());
			averageCostService.save(avg);
			updateAverageCost(item.getUuid(), place.getUuid(), avg.getCostAverage(), place);
		}

		// In FIFO mode avg is still null when it is handed to the reservation update.
		ReservedItem ri = reservedItemService.addToReservedItem(item.getUuid(), warehouse.getUuid(), quantity, avg);

		BatchMovementDetail detail = new BatchMovementDetail();
		detail.setUuid(UUID.randomUUID());
		detail.setCredit(quantity);
		detail.setDebit(BigDecimal.ZERO);
		detail.setMovementDate(date);
		detail.setMovementType(BatchMovementType.STOCKVALUATION);
		detail.setOperationUuid(operationUuid);
		detail.setDescription(itemDescription);
		// The detail records the taxed unit cost as its price and the untaxed unit cost as its
		// price base, both taken from the batch after setCostInfo.
		detail.setUnitPrice(batch.getUnitCostTaxed());
		detail.setPriceBase(batch.getUnitCostNoTaxed());
		detail.setOperationItem(stockValuationResult.getUuid());
		detail.setCostType(CostType.valueOf(inventory));
		

		if (Boolean.TRUE.equals(acOperations)) {
			setInfoFromAverageCostOnBatchDetails(detail, batch.getAverageCost(), quantity);
		}

		reservedItemService.save(ri);
		messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);

		// The detail is linked both ways before the batch is saved; after the save, messages go
		// out in the order batch, pause, detail.
		detail.setBatch(batch);
		batch.getDetails().add(detail);
		batch = save(batch);
		messageCreatorService.createBackendMessage(batch, MessageAction.MAKE_BATCH, warehouse);
		sleep();
		messageCreatorService.createBackendMessage(detail, MessageAction.MAKE_DETAIL_BATCH, warehouse);
		return batch;
	}

	@Override
	public Page<StockDTO> findByPlaceAndItemDTO(final String warehouseUuid, final String item, final Integer pageNumber,
			final Integer pageSize) throws NonExistingWarehouse {
		Optional<Warehouse> warehouse = warehouseRepository.findById(UUID.fromString(warehouseUuid));
		if (!warehouse.isPresent()) {
			throw new NonExistingWarehouse("The requested wharehouse doesn't exists");
		}
		// pageNumber is zero-based, as PageRequest.of expects.
		final Pageable pageable = PageRequest.of(pageNumber, pageSize);
		return stockRepository.findByWarehouseAndItem(warehouse.get(), item, pageable);

	}

	@Override
	public List<BatchMovementDetail> proccesItemWithoutMessages(final Warehouse warehouse, final String item,
			final BigDecimal quantity, final Operation operation, final BigDecimal saleUnitPrice,
			final BatchMovementType mvntType, final UUID opItem)
			throws OperationAlreadyProcessedException, NonExistingWarehouse {
		// Same oldest-first dispatch as processItem, but it emits no batch or detail messages. It
		// adjusts the reservation per batch debit rather than once per call. It creates a missing
		// adjustment batch without a MAKE_BATCH message.
		List<BatchMovementDetail> movements = new ArrayList<>();

		BigDecimal leftQuantity = quantity;
		// LOOKING FOR INVENTORY CONTROLL
		final Place p = placeService.get(warehouse.getPlace()).orElse(null);
		// The place must resolve; the inventory mode here comes from averageCostService rather
		// than from the configuration string.
		final Boolean acOperations = averageCostService.isAverageCostInventory(p.getEnterprise().getUuid());

		while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {
			Map<String, Boolean> load = new HashMap<>();
			load.put("details", Boolean.TRUE);
			Batch stock = findCurrentBatch(warehouse, item, load).orElse(null);
			if (stock == null) {
				stock = getOrCreateAdjustmentBatchWithoutMessage(warehouse, item);
			}
			BatchMovementDetail detail = stock.dispatchItems(leftQuantity, saleUnitPrice,
					operation.getUuid().toString(), mvntType);
			detail.setOperationItem(opItem);

			if (acOperations) {
				setInfoFromAverageCostOnBatchDetails(detail, stock.getAverageCost(), detail.getDebit());
				// Only in average-cost mode is the cost type set here; otherwise it stays as
				// dispatchItems left it.
				detail.setCostType(CostType.AVERAGE_COST);
			}

			ReservedItem ri = reservedItemService.addToReservedItem(UUID.fromString(detail.getBatch().getItem()),
					detail.getBatch().getWarehouse().getUuid(),
					reservedItemService.valueToSubstract(detail.getDebit()), stock.getAverageCost());
			reservedItemService.save(ri);
			messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);

			leftQuantity = leftQuantity.subtract(detail.getDebit());
			movements.add(detail);
			if (stock.getStatus() == BatchStatus.RECEIVED) {
				stock.setStatus(BatchStatus.OPEN);
			}
			save(stock);

		}

		return movements;
	}

	@Override
	@Transactional
	public Batch getHidrated(final UUID uuid) {
		// Loads the batch through the shared session with its warehouse left-joined; it returns
		// null when no batch has that uuid.
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Batch.class)
				.createAlias("warehouse", "warehouse", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", uuid)).setMaxResults(1);
		Batch batch = (Batch) criteria.uniqueResult();
		return batch;
	}

	/**
	 * Handles a returned sale line that goes straight to waste. On each batch it sold from, newest
	 * sale first, the method adds a RETURN credit and a WASTED debit of the same size until the
	 * returned amount is used up. It returns true even when nothing matched.
	 */
	@Override
	@Transactional
	public Boolean returnItemWasted(final ReturnDTO returnDTO, final UUID waste) {
		Session session = em.unwrap(Session.class);
		// Only SALE details of the operation for this item with a positive debit qualify, newest
		// first, so the most recent batches take the return first.
		Criteria criteria = session.createCriteria(BatchMovementDetail.class)
				.createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("operationUuid", returnDTO.getOperation()))
				.add(Restrictions.eq("batch.item", returnDTO.getItem()))
				.add(Restrictions.eq("movementType", BatchMovementType.SALE))
				.add(Restrictions.gt("debit", BigDecimal.ZERO)).addOrder(Order.desc("movementDate"));
		String inventory = "";
		List<BatchMovementDetail> movements = criteria.list();
		Boolean avgCostActions = false;
		// The inventory mode comes from the warehouse of the first matched sale. With no match the
		// loop below never runs, so the empty inventory string is never parsed.
		if (!movements.isEmpty()) {
			String pS = movements.get(0).getBatch().getWarehouse().getPlace();
			Place p = placeService.get(pS).orElse(null);
			inventory = p == null ? "FIFO"
					: configService.getEnterpriceInvetoryControll(p.getEnterprise().getUuid());
			inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";
			avgCostActions = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST) ? true : false;
		}

		Warehouse warehouse = movements.isEmpty() ? null : movements.get(0).getBatch().getWarehouse();
		BigDecimal returnAmount = returnDTO.getAmount();
		for (BatchMovementDetail movement : movements) {
			Batch stock = movement.getBatch();

			// Net quantity still out on this batch for the operation: sum of debits minus sum of
			// credits over all of the operation's details on the batch. The same criteria object
			// is reused by swapping its projection.
			Criteria sumatorias = session.createCriteria(BatchMovementDetail.class)
					.setProjection(Projections.sum("debit")).add(Restrictions.eq("operationUuid", returnDTO.getOperation()))
					.add(Restrictions.eq("batch", stock));
			BigDecimal debit = (BigDecimal) sumatorias.uniqueResult();
			sumatorias.setProjection(null);
			sumatorias.setProjection(Projections.sum("credit"));
			BigDecimal credit = (BigDecimal) sumatorias.uniqueResult();
			BigDecimal updateSum = debit.subtract(credit);
			BatchMovementDetail returnMovement = new BatchMovementDetail();
			BatchMovementDetail wasteMovement = new BatchMovementDetail();

			returnMovement.setUuid(UUID.randomUUID());
			wasteMovement.setUuid(UUID.randomUUID());

			returnMovement.setMovementDate(LocalDateTime.now());
			returnMovement.setOperationUuid(returnDTO.getOperation());
			returnMovement.setBatch(stock);
			returnMovement.setUnitPrice(movement.getUnitPrice());
			returnMovement.setPriceBase(movement.getPriceBase());
			returnMovement.setDescription(returnDTO.getDescription());
			returnMovement.setMovementType(BatchMovementType.RETURN);
			returnMovement.setCostType(CostType.valueOf(inventory));
			// The return is tied to opItem when present, otherwise to operationItem; with neither,
			// the field is left unset.
			if (Objects.nonNull(returnDTO.getOpItem())) {
				returnMovement.setOperationItem(UUID.fromString(returnDTO.getOpItem()));
			} else {
				if (Objects.nonNull(returnDTO.getOperationItem())) {
					returnMovement.setOperationItem(UUID.fromString(returnDTO.getOperationItem()));
				}
			}


			wasteMovement.setMovementDate(LocalDateTime.now());
			wasteMovement.setOperationUuid(waste.toString());
			wasteMovement.setBatch(stock);
			// The waste side is priced at the batch's current average cost, and the return side
			// keeps the original sale's price and price base.
			wasteMovement.setUnitPrice(stock.getAverageCost());
			wasteMovement.setPriceBase(stock.getAverageCost());
			wasteMovement.setDescription(returnDTO.getDescription());
			wasteMovement.setMovementType(BatchMovementType.WASTED);
			wasteMovement.setCostType(CostType.valueOf(inventory));
			if (Objects.nonNull(returnDTO.getOpItem())) {
				wasteMovement.setOperationItem(UUID.fromString(returnDTO.getOpItem()));
			} else {
				if (Objects.nonNull(returnDTO.getOperationItem())) {
					wasteMovement.setOperationItem(UUID.fromString(returnDTO.getOperationItem()));
				}
			}

			// Takes the smaller of what is still to return and what is still out on this batch.
			// For example, returning 5 over batches with 3 and 4 out takes 3, then 2, and then
			// stops.
			BigDecimal diff = updateSum.subtract(returnAmount);
			BigDecimal decrement;
			if (diff.compareTo(BigDecimal.ZERO) >= 0) {
				decrement = returnAmount;
				returnAmount = returnAmount.subtract(decrement);
			} else {
				returnAmount = returnAmount.subtract(updateSum);
				decrement = updateSum;
			}

			returnMovement.setCredit(decrement);
			wasteMovement.setDebit(decrement);

			// Both the return and the waste use the sale detail's unit cost, so the pair cancels
			// in value as well as in quantity.
			if (avgCostActions) {
				setInfoFromAverageCostOnBatchDetails(returnMovement, movement.getUnitCost(),
						returnMovement.getCredit());
				setInfoFromAverageCostOnBatchDetails(wasteMovement, movement.getUnitCost(), wasteMovement.getDebit());
			}

			// Wasted items rise by the decrement before the zero check; a pair with nothing to
			// move is skipped and not saved.
			stock.setWastedItems(stock.getWastedItems().add(decrement));
			if (wasteMovement.getDebit().compareTo(BigDecimal.ZERO) == 0
					&& returnMovement.getCredit().compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			stock.getDetails().add(returnMovement);
			stock.getDetails().add(wasteMovement);
			save(stock);

			messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
			sleep();
			messageCreatorService.createBackendMessage(returnMovement, MessageAction.MAKE_DETAIL_BATCH, warehouse);
			messageCreatorService.createBackendMessage(wasteMovement, MessageAction.MAKE_DETAIL_BATCH, warehouse);
			// Stops once the whole return amount has been placed, even if older sales remain.
			if (returnAmount.compareTo(BigDecimal.ZERO) == 0)
				break;
		}
		return true;
	}

	/**
	 * Fills the average-cost fields of a detail: cost = avgCost × qty and unitCost = avgCost. For
	 * example, 2.5 × 4 gives a cost of 10.0. A null avgCost leaves the detail untouched.
	 */
	public void setInfoFromAverageCostOnBatchDetails(BatchMovementDetail m, BigDecimal avgCost, BigDecimal qty) {
		if (Objects.nonNull(avgCost)) {
			m.setCost((avgCost.multiply(qty)));
			m.setUnitCost(avgCost);
		}
	}

	@Override
	@Transactional
	public Boolean returnItemStock(final ReturnDTO returnDTO) {
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(BatchMovementDetail.class)
				.createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("operationUuid", returnDTO.getOperation()))
				.add(Restrictions.eq("batch.item", returnDTO.getItem()))
				.add(Restrictions.gt("debit", BigDecimal.ZERO))
				.add(Restrictions.eq("movementType", BatchMovementType.SALE)).addOrder(Order.desc("movementDate"));
		List<BatchMovementDetail> movements = criteria.list();
		AverageCost avg = null;
		Place p = placeService.get(movements.get(0).getBatch().getWarehouse().getPlace()).orElse(null);
		String inventory = p == null ? "FIFO"
				: configService.getEnterpriceInvetoryControll(p.getEnterprise().getUuid());
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";

		// The return amount is spread over the sales the same way as in returnItemWasted: each
		// batch takes the smaller of what is still to return and what is still out on it.
		BigDecimal _return = returnDTO.getAmount();
		BigDecimal decrement = BigDecimal.ZERO;
		BigDecimal diff = BigDecimal.ZERO;

		Warehouse warehouse = movements.get(0).getBatch().getWarehouse();

		for (BatchMovementDetail movement : movements) {
			Batch stock = movement.getBatch();

			Criteria sumatorias = session.createCriteria(BatchMovementDetail.class)
					.setProjection(Projections.sum("debit")).add(Restrictions.eq("operationUuid", returnDTO.getOperation()))
					.add(Restrictions.eq("batch", stock));
			BigDecimal debit = (BigDecimal) sumatorias.uniqueResult();
			sumatorias.setProjection(null);
			sumatorias.setProjection(Projections.sum("credit"));
			BigDecimal credit = (BigDecimal) sumatorias.uniqueResult();
			BigDecimal updateSum = debit.subtract(credit);

			BatchMovementDetail addMovement = new BatchMovementDetail();
			addMovement.setUuid(UUID.randomUUID());
			addMovement.setMovementDate(LocalDateTime.now());
			addMovement.setOperationUuid(returnDTO.getOperation());
			addMovement.setBatch(stock);
			addMovement.setUnitPrice(movement.getUnitPrice());
			addMovement.setPriceBase(movement.getPriceBase());
			addMovement.setDescription(returnDTO.getDescription());
			addMovement.setDebit(BigDecimal.ZERO);
			addMovement.setMovementType(BatchMovementType.RETURN);
			addMovement.setOperationItem(UUID.fromString(returnDTO.getOperationItem()));
			addMovement.setCostType(CostType.valueOf(inventory));

			diff = updateSum.subtract(_return);

			if (diff.compareTo(BigDecimal.ZERO) >= 0) {
				decrement = _return;
				_return = _return.subtract(decrement);
			} else {
				_return = _return.subtract(updateSum);
				decrement = updateSum;
			}

			addMovement.setCredit(decrement);
			// Sold items drop by the decrement and the batch is forced to OPEN. Both happen before
			// the zero check, so even a skipped batch has its status reopened.
			stock.setSaledItems(stock.getSaledItems().subtract(decrement));
			stock.setStatus(BatchStatus.OPEN);
			if (addMovement.getCredit().compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			stock.getDetails().add(addMovement);

			if (inventory.equals(CostType.AVERAGE_COST.name())) {
				// The returned units re-enter the average at the original sale's unit cost. The
				// new average is stored on this batch, pushed to the other open batches, and used
				// for the return detail's cost fields.
				avg = averageCostService.calculateAverageCost(returnDTO.getDescription(),
						UUID.fromString(stock.getItem()), p, movement.getUnitCost(), addMovement.getCredit(),
						UUID.fromString(returnDTO.getOperation()));
				stock.setAverageCost(avg.getCostAverage());
				updateAverageCost(UUID.fromString(stock.getItem()), UUID.fromString(stock.getWarehouse().getPlace()),
						avg.getCostAverage(), p);
				setInfoFromAverageCostOnBatchDetails(addMovement, stock.getAverageCost(), addMovement.getCredit());
			}

			// The reservation rises by the returned units; avg stays null in FIFO mode.
			ReservedItem ri = reservedItemService.addToReservedItem(UUID.fromString(movement.getBatch().getItem()),
					movement.getBatch().getWarehouse().getUuid(), decrement, avg);
			averageCostService.save(avg);
			reservedItemService.save(ri);
			save(stock);
			messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
			messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
			messageCreatorService.createBackendMessage(addMovement, MessageAction.MAKE_DETAIL_BATCH, warehouse);
		}

		return true;
	}

	/**
	 * Receiving side of a transfer: creates a RECEIVED batch in the target warehouse with a
	 * TRANSFERED credit detail. Its purchase price is quantity × line unit price; for example, 10
	 * × 3.20 = 32.00. Only the reservation is announced, and the batch is saved last.
	 */
	@Override
	public void addBatchFromTransferOrder(OperationItem opItem, TransferOrder order, Warehouse warehouse,
			BigDecimal quantity) {
		Batch batch = new Batch();
		AverageCost avg = null;

		Place p = placeService.get(warehouse.getPlace()).orElse(null);
		String inventory = p == null ? "FIFO" : configService.getEnterpriceInvetoryControll(p.getEnterprise().getUuid());
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";

		// The place must resolve, because its uuid is passed to setAverageCostOnInternalOperations
		// on the next line.
		Boolean acOperations = (inventory.equals(CostType.AVERAGE_COST.name())) ? true : false;

		averageCostService.setAverageCostOnInternalOperations(opItem, p.getUuid());

		BigDecimal purchasePrice = quantity.multiply(opItem.getUnitPrice());
		batch.setUuid(UUID.randomUUID());
		batch.setBatchSize(quantity);
		batch.setRequestedDate(order.getAudit().getCreatedOn());
		batch.setReceptionDate(LocalDateTime.now());
		batch.setItem(opItem.getPresentation().getItem().getUuid().toString());
		batch.setItemDescription(opItem.getPresentation().getItem().getDescription());
		batch.setPurchasePrice(purchasePrice);
		batch.setStatus(BatchStatus.RECEIVED);
		batch.setWarehouse(warehouse);

		setCostInfo(opItem, quantity, batch);

		// A transfer with no internal flag recalculates the average with the incoming untaxed unit
		// cost and pushes it to open batches. An internal transfer keeps the place's existing
		// average, or ZERO when there is none.
		if (Boolean.TRUE.equals(acOperations)) {
			if (Objects.isNull(order.getIsInternal())) {
				avg = averageCostService.calculateAverageCost(opItem.getPresentation().getItem().getDescription(),
						opItem.getPresentation().getItem().getUuid(), p, batch.getUnitCostNoTaxed(), quantity,
						order.getUuid());

				batch.setAverageCost(avg.getCostAverage());
				updateAverageCost(opItem.getPresentation().getItem().getUuid(),
						UUID.fromString(batch.getWarehouse().getPlace()), avg.getCostAverage(), p);
			} else {
				avg = averageCostService.findByItemAndPlace(opItem.getPresentation().getItem().getUuid(), p.getUuid());
				batch.setAverageCost((Objects.nonNull(avg)) ? avg.getCostAverage() : BigDecimal.ZERO);
			}
		}

		// The reservation rises by the received quantity, valued at the batch's average cost.
		ReservedItem ri = reservedItemService.addToReservedItem(opItem.getPresentation().getItem().getUuid(),
				warehouse.getUuid(), quantity, batch.getAverageCost());

		BatchMovementDetail detail = new BatchMovementDetail();
		detail.setBatch(batch);
		detail.setUuid(UUID.randomUUID());
		detail.setCredit(quantity);
		detail.setDescription(opItem.getPresentation().getItem().getDescription());
		detail.setMovementDate(LocalDateTime.now());
		detail.setMovementType(BatchMovementType.TRANSFERED);
		detail.setOperationUuid(order.getUuid().toString());
		detail.setCostType(CostType.valueOf(inventory));
		detail.setOperationItem(opItem.getUuid());
		detail.setUnitPrice(opItem.getUnitPrice());
		detail.setPriceBase(opItem.getUnitPrice());

		if (Boolean.TRUE.equals(acOperations)) {
			setInfoFromAverageCostOnBatchDetails(detail, batch.getAverageCost(), detail.getCredit());
		}

		batch.getDetails().add(detail);
		averageCostService.save(avg);
		reservedItemService.save(ri);
		messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
		save(batch);

	}

	/**
	 * Turns one buy-order line into a RECEIVED batch with a BUY credit detail. The batch is sized
	 * in base units, for example 3 boxes × 24 = 72, and its purchase price is the line amount. In
	 * AVERAGE_COST mode the item's average is recalculated and spread to open batches first. Only
	 * the reservation is announced.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = { ErrorExceptionRollback.class })
	public void addBatchFromBuyOrder(OperationItem opItem, BuyOrder order, Warehouse warehouse) {

		Place place = placeService.get(warehouse.getPlace()).orElse(null);
		// The inventory mode is read from the order's place, while the place used for average cost
		// comes from the warehouse.
		String inventory = configService.getEnterpriceInvetoryControll(order.getPlace().getEnterprise().getUuid());
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";

		Boolean acOperations = (inventory.equals(CostType.AVERAGE_COST.name())) ? true : false;

		// The presentation is reloaded so that its stored size drives the base-unit conversion.
		Presentation _pres = presentationService.get(opItem.getPresentation().getUuid().toString()).orElse(null);
		BigDecimal realQuantity = opItem.getQuantity().multiply(_pres.getQuantity());
		Batch batch = new Batch();
		batch.setUuid(UUID.randomUUID());
		batch.setBatchSize(realQuantity);
		batch.setRequestedDate(order.getAudit().getCreatedOn());
		// The reception date comes from the order's varDateTime1, which decides where this batch
		// falls in the oldest-first order.
		batch.setReceptionDate(order.getVarDateTime1());
		batch.setItem(opItem.getPresentation().getItem().getUuid().toString());
		batch.setItemDescription(opItem.getPresentation().getItem().getDescription());
		batch.setPurchasePrice(opItem.getAmount());
		batch.setStatus(BatchStatus.RECEIVED);
		batch.setWarehouse(warehouse);

		setCostInfo(opItem, realQuantity, batch);

		AverageCost avg = null;
		if (Boolean.TRUE.equals(acOperations)) {
			avg = averageCostService.calculateAverageCost(opItem.getPresentation().getItem().getDescription(),
					opItem.getPresentation().getItem().getUuid(), place, batch.getUnitCostNoTaxed(), realQuantity,
					order.getUuid());

			batch.setAverageCost(avg.getCostAverage());
			averageCostService.save(avg);
			updateAverageCost(opItem.getPresentation().getItem().getUuid(),
					UUID.fromString(batch.getWarehouse().getPlace()), avg.getCostAverage(), place);
		}

		ReservedItem ri = reservedItemService.addToReservedItem(opItem.getPresentation().getItem().getUuid(),
				warehouse.getUuid(), realQuantity, avg);

		BatchMovementDetail detail = new BatchMovementDetail();
		detail.setBatch(batch);
		detail.setUuid(UUID.randomUUID());
		detail.setCredit(realQuantity);
		detail.setDescription(opItem.getPresentation().getItem().getDescription());
		detail.setMovementDate(LocalDateTime.now());
		detail.setMovementType(BatchMovementType.BUY);
		detail.setOperationUuid(order.getUuid().toString());
		detail.setUnitPrice(opItem.getUnitPrice());
		// The price base per line unit is the line price base ÷ line quantity at 6 decimals; for
		// example, 30.00 over 4 gives 7.500000.
		detail.setPriceBase(opItem.getPriceBase().divide(opItem.getQuantity(), SCALE, RoundingMode.HALF_EVEN));
		detail.setCostType(CostType.valueOf(inventory));
		detail.setOperationItem(opItem.getUuid());

		if (Boolean.TRUE.equals(acOperations)) {
			setInfoFromAverageCostOnBatchDetails(detail, batch.getAverageCost(), detail.getCredit());
		}

		batch.getDetails().add(detail);
		reservedItemService.save(ri);
		messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
		batch = save(batch);

	}

	/**
	 * Costs a batch with the tax rates and unit price carried by the operation line.
	 */
	private void setCostInfo(OperationItem opItem, BigDecimal realQuantity, Batch batch) {
		BigDecimal taxrateIeps = opItem.getTaxrateIeps();
		BigDecimal taxrateIva = opItem.getTaxrateIva();
		BigDecimal unitPrice = opItem.getUnitPrice();
		setCostInfo(realQuantity, batch, taxrateIeps, taxrateIva, unitPrice);

	}

	/**
	 * Derives the untaxed purchase price by dividing out IVA and then IEPS, skipping any rate
	 * where 1 + rate is not positive, so −1 means no tax. For example, 116.00 with IVA 0.16 and
	 * IEPS −1 gives 100.000000, and over 10 units an untaxed unit cost of 10.000000. The taxed
	 * unit cost is the given unit price as is; a realQuantity of zero raises ArithmeticException.
	 */
	private void setCostInfo(BigDecimal realQuantity, Batch batch, BigDecimal taxrateIeps, BigDecimal taxrateIva,
			BigDecimal unitPrice) {
		batch.setTaxrateIeps(taxrateIeps);
		batch.setTaxrateIva(taxrateIva);

		if (BigDecimal.ONE.add(batch.getTaxrateIva()).compareTo(BigDecimal.ZERO) > 0) {
			batch.setPurchasePriceNoTaxed(batch.getPurchasePrice().divide(BigDecimal.ONE.add(batch.getTaxrateIva()),
					SCALE, RoundingMode.HALF_EVEN));
			if (BigDecimal.ONE.add(batch.getTaxrateIeps()).compareTo(BigDecimal.ZERO) > 0) {
				batch.setPurchasePriceNoTaxed(batch.getPurchasePriceNoTaxed()
						.divide(BigDecimal.ONE.add(batch.getTaxrateIeps()), SCALE, RoundingMode.HALF_EVEN));
			}
		} else {
			if (BigDecimal.ONE.add(batch.getTaxrateIeps()).compareTo(BigDecimal.ZERO) > 0) {
				batch.setPurchasePriceNoTaxed(batch.getPurchasePrice()
						.divide(BigDecimal.ONE.add(batch.getTaxrateIeps()), SCALE, RoundingMode.HALF_EVEN));
			} else {
				// With both rates skipped, the purchase price is only rescaled to 6 decimals.
				batch.setPurchasePriceNoTaxed(batch.getPurchasePrice().setScale(SCALE, RoundingMode.HALF_EVEN));
			}
		}

		batch.setUnitCostTaxed(unitPrice);
		batch.setUnitCostNoTaxed(batch.getPurchasePriceNoTaxed().divide(realQuantity, SCALE, RoundingMode.HALF_EVEN));

	}

	public AverageCost averageCostToBatch(OperationItem opItem, BuyOrder order, Warehouse warehouse) {
		AverageCost avg = new AverageCost();
		avg.setUuid(UUID.randomUUID());
		avg.setItem(opItem.getUuid());
		avg.setItemName(opItem.getDescription());

		return null;
	}

	/**
	 * Gives the share of cost that belongs to a partial debit: cost ÷ totalQty at 6 decimals ×
	 * debit. For example, cost 30 over 10 units with debit 4 gives 12.000000. Null arguments, or a
	 * debit equal to totalQty, return cost unchanged. A zero or negative cost or total gives ZERO.
	 */
	public BigDecimal disperseCostOnBatches(BigDecimal cost, BigDecimal totalQty, BigDecimal debit) {
		// equals also compares scale, so a total of 5 and a debit of 5.00 do not match and go
		// through the division, which gives the same value at 6 decimals.
		if (Objects.isNull(cost) || Objects.isNull(totalQty) || Objects.isNull(debit) || totalQty.equals(debit)) {
			return cost;
		}

		if (cost.compareTo(BigDecimal.ZERO) > 0 && totalQty.compareTo(BigDecimal.ZERO) > 0) {
			return (cost.divide(totalQty, SCALE, RoundingMode.HALF_EVEN)).multiply(debit);
		} else {
			return BigDecimal.ZERO;
		}

	}

	@Override
	@Transactional
	public void localForwarding(List<UUID> list) {
		LOGGER.info("Batch local forwarding");

		int count = 0;
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Batch.class);
		criteria.add(Restrictions.in("uuid", list));
		List<Batch> batches = criteria.list();

		if (batches != null) {
			for (final Batch batch : batches) {
				Warehouse warehouse = batch.getWarehouse();

				messageCreatorService.createBackendMessage(batch, MessageAction.FORWARD_BATCH, warehouse);

			}
			count++;
			LOGGER.info(String.format("Batch messages created: %d", count));
		}
	}

	@Override
	@Transactional
	public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
		LOGGER.info("Batch forwarding");

		int count = 0;
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Batch.class);
		criteria.add(Restrictions.in("uuid", list));
		List<Batch> batchs = criteria.list();

		if (batchs != null) {
			for (final Batch batch : batchs) {
				Warehouse warehouse = batch.getWarehouse();
				messageCreatorService.createBackendMessage(batch, MessageAction.FORWARD_BATCH, warehouse);
				count++;
				LOGGER.info(String.format("Batch messages created: %d", count));
			}
		}

	}

	@Override
	@Transactional(rollbackFor = { ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	public void processOperationRollback(Operation operation) throws ErrorExceptionRollback {

		// LOOKING FOR INVENTORY CONTROLL
		String inventory = configService.getEnterpriceInvetoryControll(operation.getEnterprise().getUuid());
		// A configured value must name a CostType, since valueOf is called on it; a missing or
		// empty one means FIFO.
		CostType ct = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? CostType.valueOf(inventory)
				: CostType.FIFO;
		Boolean avgOp = (CostType.AVERAGE_COST.equals(ct)) ? true : false;

		Optional<Warehouse> defaultWarehose = warehouseRepository
				.findByPlaceAndDefaultWarehouse(operation.getPlace().getUuid().toString(), Boolean.TRUE);
		if (!defaultWarehose.isPresent()) {
			throw new ErrorExceptionRollback("The requested wharehouse doesn't exists");
		}

		ProcessedOperation processedOperation = null;
		try {
			processedOperation = registerOperation(operation.getUuid().toString());
		} catch (OperationAlreadyProcessedException e) {

			throw new ErrorExceptionRollback(e.getMessage());
		}

		for (OperationItem item : operation.getItems()) {

			final Presentation presentation = presentationService.get(item.getPresentation().getUuid().toString())
					.orElse(null);
			// Because of the bare null checks on the parent, this passes every line without a
			// parent account item. A line with a parent passes only when the parent's presentation
			// is a MODIFIER and the line's price flag is true; the PACKAGE clause also requires a
			// null parent, so it adds no other case.
			if (presentation.getPresentationType().equals(PresentationType.RECIPE)
					&& Objects.isNull(item.getParentAccountItem()) || Objects.isNull(item.getParentAccountItem())
					|| (item.getParentAccountItem().getPresentation().getPresentationType()
							.equals(PresentationType.MODIFIER)
							&& item.getPrice())
					|| Objects.isNull(item.getParentAccountItem())
					|| item.getParentAccountItem().getPresentation().getPresentationType()
							.equals(PresentationType.PACKAGE)
							&& Objects.isNull(item.getParentAccountItem())) {
				BigDecimal totalR = BigDecimal.ZERO;
				// totalR is the total average cost of the whole recipe, package or modifier at the
				// place; it is the denominator used when the line amount is prorated over
				// components. In FIFO it stays zero.
				if (ct.equals(CostType.AVERAGE_COST)) {
					if (presentation.getPresentationType().equals(PresentationType.RECIPE)) {
						totalR = averageCostService.calculateTotalAverageCostByItemAndPlaceOnRecipe(
								presentation.getUuid(), operation.getPlace().getUuid());
					}

					if (presentation.getPresentationType().equals(PresentationType.PACKAGE)) {
						totalR = averageCostService.calculateTotalAverageCostByPackageAndPlaceOnRecipe(
								presentation.getUuid(), operation.getPlace().getUuid());
					}

					if (presentation.getPresentationType().equals(PresentationType.MODIFIER)) {

						totalR = averageCostService.calculateTotalAverageCostByModifierAndPlaceOnRecipe(
								operation.getItems(), item, presentation, operation.getPlace().getUuid());
					}

				}


				for (Kit component : presentation.getKitComponents()) {
					
						// A recipe sends every component, and any other presentation sends its
						// SUPPLY components, with a multiplier of one.
						if (presentation.getPresentationType().equals(PresentationType.RECIPE)
								|| component.getPresentation().getPresentationType().equals(PresentationType.SUPPLY)) {
							saveSaleOnCredit(component, avgOp, operation, item, defaultWarehose, ct, totalR,
									BigDecimal.ONE);
						}


					// A package goes one level deeper: each component's own kit parts are
					// dispatched, multiplied by that component's quantity.
					if (presentation.getPresentationType().equals(PresentationType.PACKAGE)) {

						for (Kit c2 : component.getPresentation().getKitComponents()) {
							saveSaleOnCredit(c2, avgOp, operation, item, defaultWarehose, ct, totalR,
									component.getQuantity());
						}
					}

					// For a modifier, only components with a prorated factor on the line count;
					// their kit parts are multiplied by component quantity × factor, for example 2
					// × 0.5 = 1.
					if (presentation.getPresentationType().equals(PresentationType.MODIFIER)
							&& Objects.nonNull(item.getProrrateCosts().get(component.getPresentation().getUuid()))) {
						for (Kit c2 : component.getPresentation().getKitComponents()) {
							saveSaleOnCredit(c2, avgOp, operation, item, defaultWarehose, ct, totalR,
									component.getQuantity()
											.multiply(item.getProrrateCosts().get(component.getPresentation().getUuid())));
						}
					}
				}

			}

		}

		// SUCCESS is saved only after every line's components were dispatched; then the processed
		// operation is announced.
		processedOperation.setStatus(ProcessedOperationStatus.SUCCESS);
		processedOperation = processedOperationRepository.save(processedOperation);

		messageCreatorService.createBackendMessage(processedOperation, MessageAction.MAKE_PROCESSED_OPERATION,
				operation);

	}

	/**
	 * Dispatches one supply component of a sold line. Units per line unit are presentation size ×
	 * component quantity × pkgModQty, then times the line quantity; for example, 0.25 × 2 × 1 =
	 * 0.5, and 0.5 × 3 = 1.5. In average mode the price is the prorated share of the line amount,
	 * or ONE without an average record; in FIFO it is the line unit price.
	 */
	public void saveSaleOnCredit(Kit component, Boolean avgOp, Operation operation, OperationItem item,
			Optional<Warehouse> defaultWarehose, CostType ct, BigDecimal totalR, BigDecimal pkgModQty)
			throws ErrorExceptionRollback {
		AverageCost avg = null;
		BigDecimal qtyWithNoSellAmount = component.getPresentation().getQuantity().multiply(component.getQuantity())
				.multiply(pkgModQty);
		BigDecimal totalAvgCost = BigDecimal.ZERO;
		BigDecimal proCost = BigDecimal.ZERO;
		if (avgOp) {
			// avgOp and ct come from the same setting in processOperationRollback, so the lookup
			// runs whenever avgOp is true.
			avg = (CostType.AVERAGE_COST.equals(ct)) ? averageCostService.findByItemAndPlace(
					component.getPresentation().getItem().getUuid(), operation.getPlace().getUuid()) : null;
			totalAvgCost = Objects.nonNull(avg) ? avg.getCostAverage().multiply(qtyWithNoSellAmount)
					: BigDecimal.ZERO;
			// PRORRATA COST
			proCost = Objects.nonNull(avg) ? calculateProrrated(totalR, totalAvgCost, item.getAmount())
					: BigDecimal.ONE;

		} else {
			proCost = item.getUnitPrice();

		}
		BigDecimal realQty = qtyWithNoSellAmount.multiply(item.getQuantity());

		processItemRollback(defaultWarehose.get(), component.getPresentation().getItem().getUuid().toString(), realQty,
				operation.getUuid().toString(), proCost, BatchMovementType.SALE, item.getUuid());

	}

	/**
	 * Oldest-first dispatch through the shared session, used by the rollback flows. Each batch
	 * pass adjusts the reservation by its own debit and emits reservation, batch, pause and detail
	 * messages, in that order.
	 */
	@Override
	@Transactional(rollbackFor = {
			ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	public List<BatchMovementDetail> processItemRollback(final Warehouse warehouse, final String item,
			final BigDecimal quantity, final String operationUuid, final BigDecimal saleUnitPrice,
			final BatchMovementType mvntType, final UUID opItem) throws ErrorExceptionRollback {
		List<BatchMovementDetail> movements = new ArrayList<>();

		BigDecimal leftQuantity = quantity;
		// LOOKING FOR INVENTORY CONTROLL
		Place p = placeService.get(warehouse.getPlace()).orElse(null);

		// The place must resolve here; a configured value must name a CostType, and a missing or
		// empty one means FIFO.
		String inventory = configService.getEnterpriceInvetoryControll(p.getEnterprise().getUuid());
		CostType ct = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? CostType.valueOf(inventory)
				: CostType.FIFO;

		while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {
			Map<String, Boolean> load = new HashMap<>();
			load.put("details", Boolean.TRUE);
			Batch stock = findBatchForRollbackProccess(warehouse, item, load).orElse(null);
			if (stock == null) {
				try {
					stock = getOrCreateAdjustmentBatch(warehouse, item);
				} catch (NonExistingWarehouse e) {

					e.printStackTrace();
				}
			}

			BatchMovementDetail detail = stock.dispatchItems(leftQuantity, saleUnitPrice, operationUuid, mvntType);
			leftQuantity = leftQuantity.subtract(detail.getDebit());
			detail.setOperationItem(opItem);
			detail.setDescription(stock.getItemDescription());
			detail.setCostType(ct);
			// The cost fields come from the batch's average whenever it is set, regardless of the
			// inventory mode.
			if (Objects.nonNull(stock.getAverageCost())) {
				detail.setCost((stock.getAverageCost().multiply(detail.getDebit())));
				detail.setUnitCost(stock.getAverageCost());
			}

			ReservedItem reservedItem = reservedItemService.addToReservedItem(
					UUID.fromString(detail.getBatch().getItem()), detail.getBatch().getWarehouse().getUuid(),
					reservedItemService.valueToSubstract(detail.getDebit()), stock.getAverageCost());
			reservedItemService.save(reservedItem);
			messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);

			if (ct.equals(CostType.AVERAGE_COST)) {
				// In average mode saleUnitPrice is a total for the component, and each batch gets
				// its share by debit; for example, 12 over 3 units with a debit of 1 gives
				// 4.000000.
				detail.setUnitPrice(disperseCostOnBatches(saleUnitPrice, quantity, detail.getDebit()));
			}
			movements.add(detail);

			if (stock.getStatus() == BatchStatus.RECEIVED) {
				stock.setStatus(BatchStatus.OPEN);
			}
			save(stock);
			messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
			sleep();
			messageCreatorService.createBackendMessage(detail, MessageAction.MAKE_DETAIL_BATCH, warehouse);

		}

		return movements;
	}

	@Override
	@Transactional
	public void proccessOperationOnStock(final Operation operation, final List<OperationItem> opItems)
			throws NonExistingWarehouse {
		Map<String, List<Map<String, Map<String, Object>>>> itemForStock = new HashMap<>();
			/// LOOKING FOR INVENTORY CONTROLL
		String inventory = configService.getEnterpriceInvetoryControll(operation.getEnterprise().getUuid());
		CostType ct = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? CostType.valueOf(inventory)
				: CostType.FIFO;
		for (OperationItem operationItem : opItems) {

			final Presentation presentation = presentationService.get(operationItem.getPresentation().getUuid().toString())
					.orElse(null);
			final BigDecimal quantityOfOpI = operationItem.getQuantity();
			final BigDecimal oIUnitPrice = operationItem.getUnitPrice();
			BigDecimal totalUnitCost = BigDecimal.ZERO;
			Map<String, BigDecimal> presentations = new HashMap<>();
			Map<String, Map<String, Object>> opItemsMap = new HashMap<>();
			BigDecimal totalCost = BigDecimal.ZERO;

			// Same line filter as processOperationRollback: any line without a parent, or a line
			// under a MODIFIER parent whose price flag is true.
			if (presentation.getPresentationType().equals(PresentationType.RECIPE)
					&& Objects.isNull(operationItem.getParentAccountItem()) || Objects.isNull(operationItem.getParentAccountItem())
					|| (operationItem.getParentAccountItem().getPresentation().getPresentationType()
							.equals(PresentationType.MODIFIER) && operationItem.getPrice())
					|| Objects.isNull(operationItem.getParentAccountItem())
					|| operationItem.getParentAccountItem().getPresentation().getPresentationType()
							.equals(PresentationType.PACKAGE)
							&& Objects.isNull(operationItem.getParentAccountItem())) {
				BigDecimal totalR = BigDecimal.ZERO;
				if (ct.equals(CostType.AVERAGE_COST)) {
					if (presentation.getPresentationType().equals(PresentationType.RECIPE)) {
					totalR = averageCostService.calculateTotalAverageCostByItemAndPlaceOnRecipe(presentation.getUuid(),
								operation.getPlace().getUuid());
					}
					
					if (presentation.getPresentationType().equals(PresentationType.PACKAGE)) {
						totalR = averageCostService.calculateTotalAverageCostByPackageAndPlaceOnRecipe(
								presentation.getUuid(), operation.getPlace().getUuid());
							}
					
					if (presentation.getPresentationType().equals(PresentationType.MODIFIER)) {
						totalR = averageCostService.calculateTotalAverageCostByModifierAndPlaceOnRecipe(
								opItems, operationItem, presentation, operation.getPlace().getUuid());
					}
					
				}
				// Components are expanded exactly as in processOperationRollback: direct for
				// recipes and supplies, one level deeper for packages, and scaled by the prorated
				// factor for modifiers.
				for (Kit component : presentation.getKitComponents()) {

					if (presentation.getPresentationType().equals(PresentationType.RECIPE)
							|| component.getPresentation().getPresentationType()
								.equals(PresentationType.SUPPLY))
					{
						setOfMapOfMaps(component, operation, ct, totalCost, quantityOfOpI, operationItem,
								totalUnitCost, opItemsMap, itemForStock, presentations, totalR, BigDecimal.ONE);
					}

					if (presentation.getPresentationType().equals(PresentationType.PACKAGE)) {

						for (Kit c2 : component.getPresentation().getKitComponents()) {
							setOfMapOfMaps(c2, operation, ct, totalCost, quantityOfOpI, operationItem,
									totalUnitCost, opItemsMap, itemForStock, presentations, totalR, component.getQuantity());
						}
					}

					if (presentation.getPresentationType().equals(PresentationType.MODIFIER)
							&& Objects.nonNull(operationItem.getProrrateCosts()
									.get(component.getPresentation().getUuid()))) {
						for (Kit c2 : component.getPresentation().getKitComponents()) {
							setOfMapOfMaps(c2, operation, ct, totalCost, quantityOfOpI, operationItem,
									totalUnitCost, opItemsMap, itemForStock, presentations, totalR,
									component.getQuantity().multiply(operationItem.getProrrateCosts()
											.get(component.getPresentation().getUuid())));
						}
					}
				}

				// The additions to totalCost and totalUnitCost inside setOfMapOfMaps stay local,
				// because BigDecimal is immutable and Java passes references by value. The line's
				// unit-cost total is therefore rebuilt here from the presentations map, and only
				// when the line has a non-zero unit price.
				if (Objects.nonNull(oIUnitPrice) && oIUnitPrice.compareTo(BigDecimal.ZERO) != 0)
					totalUnitCost = presentations.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
				Map<String, BigDecimal> unitPrices = presentationService.calculateUtility(oIUnitPrice, totalUnitCost,
						presentations);
				Iterator<Entry<String, BigDecimal>> itr = unitPrices.entrySet().iterator();
				while (itr.hasNext()) {
					Entry<String, BigDecimal> entryList = itr.next();
					String item = entryList.getKey();
					// opItemsMap is the same map object already placed in itemForStock, so writing
					// unitPrice here is what dispatchStockByMapOfItems later reads.
					opItemsMap.get(item).put("unitPrice", entryList.getValue());
				}

			}
		}

		dispatchStockByMapOfItems(operation, itemForStock);

	}

	/**
	 * Records one supply of one operation line under its item uuid. quantity is line quantity ×
	 * presentation size × component quantity × pkgQty, and the first product is given at least 2
	 * decimals without dropping any. Example: 3 ×
	 * (0.5 × 2) = 3.00. average is per line unit (average × size × component quantity × pkgQty),
	 * and proCost and proCostBase are its prorated shares.
	 */
	public void setOfMapOfMaps(final Kit component, final Operation operation, final CostType ct,
			BigDecimal totalCost, final BigDecimal quantityOfOpI, final OperationItem operationItem,
			BigDecimal totalUnitCost, Map<String, Map<String, Object>> opItemsMap,
			Map<String, List<Map<String, Map<String, Object>>>> itemForStock, Map<String, BigDecimal> presentations,
			BigDecimal totalR, BigDecimal pkgQty) {
		List<Map<String, Map<String, Object>>> listOpItemsMap = new ArrayList<>();
		// An average cost is looked up only in AVERAGE_COST mode; otherwise every average-based
		// field below falls back to ZERO or ONE.
		AverageCost avg = ((CostType.AVERAGE_COST.equals(ct)) ? averageCostService.findByItemAndPlace(
				component.getPresentation().getItem().getUuid(), operation.getPlace().getUuid()) : null);
		Map<String, Object> itemMap = new HashMap<>();
		String itemUuid = component.getPresentation().getItem().getUuid().toString();
		BigDecimal quantityOfPresComp = component.getPresentation().getQuantity().multiply(component.getQuantity());
		BigDecimal quantityToDiscount = quantityOfOpI.multiply(quantityOfPresComp);
		quantityToDiscount = quantityToDiscount.setScale(Math.max(2, quantityToDiscount.scale()));

		// unitCost is the "unitPrice" entry of the item's last purchase, as returned by
		// batchMovementDetailService.
		Map<String, BigDecimal> lastCost = batchMovementDetailService
				.getLastCostFromBuyByItem(component.getPresentation().getItem().getUuid());
		BigDecimal unitCost = lastCost.get("unitPrice");
		totalCost = totalCost.add((Objects.nonNull(avg) ? avg.getCostAverage() : BigDecimal.ZERO));
		totalUnitCost = totalUnitCost.add(unitCost);
		itemMap.put("quantity", quantityToDiscount.multiply(pkgQty));
		itemMap.put("unitCost", unitCost);
		itemMap.put("average",
				(Objects.nonNull(avg)) ? ((avg.getCostAverage().multiply(quantityOfPresComp)).multiply(pkgQty))
						: BigDecimal.ZERO);
		itemMap.put("averageU", (Objects.nonNull(avg) ? avg.getCostAverage() : BigDecimal.ZERO));
		itemMap.put("qtyOfItem", quantityOfPresComp);
		// Prorated price: average ÷ totalR × line amount; for example, totalR 20, average 5 and
		// amount 60 give 15. Without an average both prorated fields are ONE.
		itemMap.put("proCost",
				Objects.nonNull(avg)
						? calculateProrrated(totalR, (BigDecimal) itemMap.get("average"), operationItem.getAmount())
						: BigDecimal.ONE);
		itemMap.put("proCostBase",
				Objects.nonNull(avg)
						? calculateProrrated(totalR, (BigDecimal) itemMap.get("average"),
								operationItem.getPriceBase())
						: BigDecimal.ONE);

		itemMap.put("operationItem", operationItem.getUuid());
		// One opItemsMap is shared by all components of the same line, keyed by item uuid, and the
		// same map is also what presentations and the later unitPrice step refer to.
		opItemsMap.put(itemUuid, itemMap);
		presentations.put(itemUuid, unitCost);

		listOpItemsMap.add(opItemsMap);

		// The first time an item is met, a new list holding this line's map is stored. Later lines
		// with the same item append their own map, so each list has one map per line use.
		if (!itemForStock.containsKey(itemUuid)) {
			itemForStock.put(itemUuid, listOpItemsMap);
		} else {
			itemForStock.get(itemUuid).add(opItemsMap);
		}

	}

	@Override
	public void dispatchStockByMapOfItems(Operation operation,
			Map<String, List<Map<String, Map<String, Object>>>> itemsForStock) throws NonExistingWarehouse {
		// LOOKING FOR WAREHOUSE
		Warehouse warehouse;
		if (operation.getWarehouse() != null) {
			warehouse = operation.getWarehouse();
		} else {
			Optional<Warehouse> defaultWarehose = warehouseRepository
					.findByPlaceAndDefaultWarehouse(operation.getPlace().getUuid().toString(), Boolean.TRUE);
			if (!defaultWarehose.isPresent()) {
				throw new NonExistingWarehouse("The requested wharehouse doesn't exists");
			}
			warehouse = defaultWarehose.get();
		}

		// LOOKING FOR INVENTORY CONTROLL
		String inventory = configService
				.getEnterpriceInvetoryControll(operation.getPlace().getEnterprise().getUuid());
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";
		List<BatchMovementDetail> movements = new ArrayList<>();
		Iterator<Entry<String, List<Map<String, Map<String, Object>>>>> itr = itemsForStock.entrySet().iterator();
		while (itr.hasNext()) {

			Entry<String, List<Map<String, Map<String, Object>>>> entryList = itr.next();
			String itemUuid = entryList.getKey();
			final Item item = itemService.get(itemUuid).orElse(null);
			List<Map<String, Map<String, Object>>> itemsList = entryList.getValue();
			// The starting batch is found once per item and carried across that item's line maps,
			// so a second line continues from the batch where the first one stopped.
			Batch stock = findCurrentBatch(warehouse.getUuid(), itemUuid, null).orElse(null);

			for (Map<String, Map<String, Object>> i : itemsList) {

				Map<String, Object> itemOI = i.get(itemUuid);
				BigDecimal leftQuantity = (BigDecimal) itemOI.get("quantity");
				BigDecimal unitPrice = (BigDecimal) itemOI.get("unitPrice");
				BigDecimal unitCost = (BigDecimal) itemOI.get("unitCost");
				BigDecimal proCost = (BigDecimal) itemOI.get("proCost");
				BigDecimal proCostBase = (BigDecimal) itemOI.get("proCostBase");

				BigDecimal average = (BigDecimal) itemOI.get("average");
				BigDecimal averageU = (BigDecimal) itemOI.get("averageU");
				BigDecimal quantity = (BigDecimal) itemOI.get("quantity");
				UUID opItemUUID = (UUID) itemOI.get("operationItem");

				while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {

					if (stock == null) {
						stock = getOrCreateAdjustmentBatch(warehouse, itemUuid);
					}

					// A regular batch with no current stock is replaced by the next one not yet
					// used in this call; the uuids come from every detail recorded so far. When
					// none is left, the adjustment batch is used, and because it is never skipped
					// it absorbs any remaining quantity.
					if (stock.getCurrentStock().compareTo(BigDecimal.ZERO) <= 0 && !(stock instanceof AdjustmentBatch)) {

						Batch nextStock = getNextStock(warehouse.getUuid(), stock,
								movements.stream().map(m -> m.getBatch().getUuid()).collect(Collectors.toList()), null,
								itemUuid).orElse(null);

						if (nextStock != null) {
							stock = nextStock;
						} else {
							stock = getOrCreateAdjustmentBatch(warehouse, itemUuid);
						}
					}

					// This overload records both the computed sale price and the last buy cost on
					// the detail.
					BatchMovementDetail detail = stock.dispatchItems(leftQuantity, unitPrice, unitCost,
							operation.getUuid().toString(), BatchMovementType.SALE);

					detail.setDescription(item.getDescription());
					detail.setCostType(CostType.valueOf(inventory));

					if (inventory.equals(CostType.AVERAGE_COST.name())) {
						// In average mode price, price base and cost are spread by the debit's
						// share of the line quantity; for example, a proCost of 15 over 3 units
						// with a debit of 1 gives 5.000000.
						detail.setUnitPrice(disperseCostOnBatches(proCost, quantity, detail.getDebit()));
						detail.setPriceBase(disperseCostOnBatches(proCostBase, quantity, detail.getDebit()));
						detail.setCost(disperseCostOnBatches(average, quantity, detail.getDebit()));
						detail.setUnitCost(averageU);
					}

					detail.setOperationItem(opItemUUID);

					if (stock.getStatus() == BatchStatus.RECEIVED) {
						stock.setStatus(BatchStatus.OPEN);
					}
					leftQuantity = leftQuantity.subtract(detail.getDebit());

					movements.add(detail);
					save(stock);
					messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
					sleep();
					messageCreatorService.createBackendMessage(detail, MessageAction.MAKE_DETAIL_BATCH, warehouse);
				}

				// One reservation change per line map for its full quantity, valued at the average
				// of the last batch used; the batch is then announced once more.
				ReservedItem reservedItem = reservedItemService.addToReservedItem(UUID.fromString(itemUuid),
						warehouse.getUuid(),
						reservedItemService.valueToSubstract((BigDecimal) itemOI.get("quantity")),
						stock.getAverageCost());
				reservedItemService.save(reservedItem);
				messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
				messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);

			}
		}

	}

	/**
	 * Prorates a line amount by cost share: (1 ÷ totalR at 12 decimals) × avgCostMultipliedForQtys
	 * × opItemAmount. For example, totalR 20, part 5 and amount 60 give 0.05 × 5 × 60 = 15. A
	 * totalR of zero or less returns ZERO instead of dividing.
	 */
	public BigDecimal calculateProrrated(BigDecimal totalR, BigDecimal avgCostMultipliedForQtys,
			BigDecimal opItemAmount) {
		
		if(totalR.compareTo(BigDecimal.ZERO) == 1) {
		return ((BigDecimal.ONE.divide(totalR, 12, RoundingMode.HALF_EVEN)).multiply(avgCostMultipliedForQtys))
				.multiply(opItemAmount);
		}
		return BigDecimal.ZERO;
	}

	@Override
	public void cancelStock(final UUID operationUuid) {
		// Reverses what the operation's details credited: each detail's credit is taken back out
		// of the same batch as a CANCELED movement. The reservation drops by that debit, and the
		// batch is marked EMPTY. The operation must have at least one detail, and the first
		// detail's place must resolve.
		List<BatchMovementDetail> details = batchMovementDetailService.getDetailsFromOperation(operationUuid);
		Warehouse warehouse = details.get(0).getBatch().getWarehouse();
		Place place = placeService.get(details.get(0).getBatch().getWarehouse().getPlace()).orElse(null);
		place.getEnterprise();

		for (BatchMovementDetail detail : details) {
			Batch batch = detail.getBatch();
			final BatchMovementDetail newDetail = batch.dispatchItems(detail.getCredit(), detail.getUnitPrice(),
					operationUuid.toString(), BatchMovementType.CANCELED);
			final ReservedItem reservedItem = reservedItemService.addToReservedItem(UUID.fromString(batch.getItem()),
					batch.getWarehouse().getUuid(), newDetail.getDebit().negate(), batch.getAverageCost());
			reservedItemService.save(reservedItem);
			batch.setStatus(BatchStatus.EMPTY);
			save(batch);
			messageCreatorService.createBackendMessage(batch, MessageAction.UPDATE_BATCH, warehouse);
			messageCreatorService.createBackendMessage(newDetail, MessageAction.MAKE_DETAIL_BATCH, warehouse);
			messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
		}

	}

	@Override
	public void cancelStockOnAverageCostAndUsedBatch(final UUID operationUuid) {
		// Takes back what each of the operation's details credited, but from whichever batches of
		// the item currently hold stock, oldest first, rather than from the batch the detail was
		// on. Each slice becomes a CANCELED detail at the batch's average cost with a matching
		// reservation drop.
		List<BatchMovementDetail> details = batchMovementDetailService.getDetailsFromOperation(operationUuid);
		Warehouse warehouse = details.get(0).getBatch().getWarehouse();
		Place place = placeService.get(details.get(0).getBatch().getWarehouse().getPlace()).orElse(null);
		place.getEnterprise();

		for (BatchMovementDetail detail : details) {
			BigDecimal leftQuantity = detail.getCredit();
			Batch batch = findCurrentBatch(detail.getBatch().getWarehouse(), detail.getBatch().getItem(), null)
					.orElse(null);
			List<UUID> processedBatches = new ArrayList<>();
			while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal substractedQty = BigDecimal.ZERO;

				// The first pass uses the batch from findCurrentBatch. Once part of the credit has
				// been taken, the previous batch is added to processedBatches and the next unused
				// batch is fetched; when none is left, the loop stops with the rest untaken.
				if (leftQuantity.compareTo(detail.getCredit()) != 0) {
					processedBatches.add(batch.getUuid());
					batch = getNextStock(detail.getBatch().getWarehouse().getUuid(), batch, processedBatches, null,
							detail.getBatch().getItem()).orElse(null);
				}

				if (batch == null) {
					break;
				}
				BigDecimal currentQtyOfBatch = batch.getBatchSize()
						.subtract(batch.getSaledItems().add(batch.getWastedItems()));
				if (currentQtyOfBatch.compareTo(BigDecimal.ZERO) > 0) {

					// A batch holding less than is still owed is emptied; for example, owing 10
					// against 6 takes 6, leaves 4 and marks the batch EMPTY. The next batch,
					// holding 9, then gives 4, keeps 5 and turns OPEN if it was RECEIVED.
					if (currentQtyOfBatch.compareTo(leftQuantity) < 0) {
						batch.setStatus(BatchStatus.EMPTY);
						substractedQty = currentQtyOfBatch;
						leftQuantity = leftQuantity.subtract(currentQtyOfBatch);

					} else {
						substractedQty = leftQuantity;
						currentQtyOfBatch = currentQtyOfBatch.subtract(leftQuantity);
						leftQuantity = BigDecimal.ZERO;
						if (currentQtyOfBatch.compareTo(BigDecimal.ZERO) == 0) {
							batch.setStatus(BatchStatus.EMPTY);
						} else {
							if (batch.getStatus().equals(BatchStatus.RECEIVED)) {
								batch.setStatus(BatchStatus.OPEN);
							}
						}
					}

					final BatchMovementDetail newDetail = batch.dispatchItems(substractedQty, batch.getAverageCost(),
							operationUuid.toString(), BatchMovementType.CANCELED);
					newDetail.setOperationItem(detail.getOperationItem());
					newDetail.setCostType(CostType.AVERAGE_COST);
					// The debit is set explicitly to the slice taken, and the reservation drops by
					// the same amount.
					newDetail.setDebit(substractedQty);
					final ReservedItem reservedItem = reservedItemService.addToReservedItem(
							UUID.fromString(batch.getItem()), batch.getWarehouse().getUuid(),
							newDetail.getDebit().negate(), batch.getAverageCost());

					// The detail is saved through its own service as well as through the batch
					// save.
					batchMovementDetailService.save(newDetail);
					reservedItemService.save(reservedItem);
					save(batch);
					messageCreatorService.createBackendMessage(batch, MessageAction.UPDATE_BATCH, warehouse);
					messageCreatorService.createBackendMessage(newDetail, MessageAction.MAKE_DETAIL_BATCH, warehouse);
					messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM,
							warehouse);

				}

			}
		}

	}

	@Override
	@Deprecated
	public Boolean theresExistence(OperationItem operationItem, Register register) throws NonExistingWarehouse {
		Boolean response = Boolean.FALSE;
		// Uses the default warehouse of the register's place and net available stock for
		// presentation size × line quantity; that warehouse must exist.
		Warehouse warehouseId = warehouseService.findDefaultWarehouse(register.getPlace().getUuid().toString())
				.orElse(null);
		BigDecimal quantity = operationItem.getQuantity().multiply(operationItem.getPresentation().getQuantity());
		if (theresExistenceWithApartedItems(warehouseId.getUuid().toString(),
				operationItem.getPresentation().getItem().getUuid().toString(), quantity)) {
			return true;
		}

		return response;
	}

	@Override
	@Deprecated
	public Map<String, Object> theresExistence(List<OperationItem> operationItems, Register register)
			throws NonExistingWarehouse {
		Map<String, Object> response = new HashMap<>();

		for (OperationItem operationItem : operationItems) {
			// KIT lines are not checked. The first line that falls short returns isValid false
			// with the line's description as the message.
			if (!operationItem.getPresentation().getPresentationType().equals(PresentationType.KIT)) {
				Boolean thereIsExistence = theresExistence(operationItem, register);

				if (!thereIsExistence) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, operationItem.getDescription());
					return response;
				}
			}
		}

		response.put(IS_VALID, TRUE);
		return response;
	}

	@Override
	public void produceElaboratedSupplies(Operation operation)
			throws OperationAlreadyProcessedException, NonExistingWarehouse {
		String operationUuid = operation.getUuid().toString();
		final Map<String, List<OperationItem>> mapKey = operation.getItems().stream()
				.filter(opItem -> opItem.getWaySale().equals(WaySaleItem.SUPPLY))
				.collect(Collectors.groupingBy(opItem -> opItem.getPresentation().getItem().getUuid().toString()));
		Iterator<Entry<String, List<OperationItem>>> itr = mapKey.entrySet().iterator();
		List<BatchMovementDetail> movements = new LinkedList<>();
		Warehouse warehouse = operation.getWarehouse();

		Warehouse auxWarehouse = operation.getAuxWarehouse();

		ProcessedOperation processedOperation = registerOperation(operation.getUuid().toString());
		Place place = placeService.get(warehouse.getPlace()).orElse(null);

		String inventory = (Objects.nonNull(place))
				? configService.getEnterpriceInvetoryControll(place.getEnterprise().getUuid())
				: "FIFO";
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";
		Boolean acOperations = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST) ? true : false;

		while (itr.hasNext()) {
			Entry<String, List<OperationItem>> entryList = itr.next();
			String itemUuid = entryList.getKey();
			List<OperationItem> listItem = entryList.getValue();
			// The starting batch is carried across all lines of the same item, and each exhausted
			// regular batch gives way to the next unused one.
			Batch stock = findCurrentBatch(warehouse.getUuid(), itemUuid, null).orElse(null);
			for (OperationItem opItem : listItem) {
				final BigDecimal quantity = opItem.getPresentation().getQuantity().multiply(opItem.getQuantity());
				BigDecimal leftQuantity = quantity;
				while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {
				if (stock == null) {
					stock = getOrCreateAdjustmentBatchWithoutMessage(warehouse, itemUuid);
				}
				if (stock.getCurrentStock().compareTo(BigDecimal.ZERO) <= 0 && !(stock instanceof AdjustmentBatch)) {
					Batch nextStock = getNextStock(warehouse.getUuid(), stock,
							movements.stream().map(m -> m.getBatch().getUuid()).collect(Collectors.toList()), null,
							itemUuid).orElse(null);
					if (nextStock != null) {
						stock = nextStock;
					} else {
						stock = getOrCreateAdjustmentBatchWithoutMessage(warehouse, itemUuid);
					}
				}
				// Consumption is recorded at price and cost zero; only AVERAGE_COST mode adds a
				// value below.
				final BatchMovementDetail detail = stock.dispatchItems(leftQuantity, BigDecimal.ZERO,
						BigDecimal.ZERO, operationUuid, BatchMovementType.PRODUCTION);
				detail.setDescription(opItem.getDescription());
				detail.setCostType(CostType.valueOf(inventory));
				detail.setOperationItem(opItem.getUuid());

				if (acOperations) {

					// In average mode the line's average cost sets the detail's cost, and the same
					// total becomes its unit price and price base; for example, an average of 3
					// with a debit of 4 gives 12 in all three fields.
					setInfoFromAverageCostOnBatchDetails(detail, opItem.getAverageCost(), detail.getDebit());
					detail.setUnitPrice(detail.getCost());
					detail.setPriceBase(detail.getCost());

				}

				// Each slice lowers the reservation in the source warehouse by its own debit.
				final ReservedItem ri = reservedItemService.addToReservedItem(
						UUID.fromString(detail.getBatch().getItem()), warehouse.getUuid(), detail.getDebit().negate(),
						stock.getAverageCost());
				reservedItemService.save(ri);
				messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);

				if (stock.getStatus() == BatchStatus.RECEIVED) {
					stock.setStatus(BatchStatus.OPEN);
				}
				leftQuantity = leftQuantity.subtract(detail.getDebit());
				movements.add(detail);
				save(stock);
				}
			}
		}

		processedOperation.setStatus(ProcessedOperationStatus.SUCCESS);
		processedOperation = processedOperationRepository.save(processedOperation);

		// Guardamos los insumos producidos
		for (OperationItem opItem : operation.getItems()) {
			if (opItem.getWaySale().equals(WaySaleItem.ELABORATED_SUPPLY)) {
				Presentation _pres = presentationService.get(opItem.getPresentation().getUuid().toString()).orElse(null);
				BigDecimal realQuantity = opItem.getQuantity().multiply(_pres.getQuantity());
				Batch batch = new Batch();
				batch.setUuid(UUID.randomUUID());
				batch.setBatchSize(realQuantity);
				batch.setRequestedDate(LocalDateTime.now());
				batch.setReceptionDate(LocalDateTime.now());
				batch.setItem(opItem.getPresentation().getItem().getUuid().toString());
				batch.setItemDescription(opItem.getPresentation().getItem().getDescription());
				// The purchase price is the line amount, or zero when the line has none. Taxes are
				// fixed at zero for produced batches.
				if (opItem.getAmount() == null) {
					batch.setPurchasePrice(BigDecimal.ZERO);
				} else {
					batch.setPurchasePrice(opItem.getAmount());
				}

				batch.setStatus(BatchStatus.RECEIVED);
				batch.setWarehouse(auxWarehouse);
				batch.setTaxrateIeps(BigDecimal.ZERO);
				batch.setTaxrateIva(BigDecimal.ZERO);
				AverageCost avg = null;
				if (CostType.valueOf(inventory).equals(CostType.AVERAGE_COST)) {
					// In average mode the line's averageCost is treated as the total cost of the
					// output. For example, 50 over 4 units gives unit costs of 12.500000, which
					// then feed the place's new average. That average is pushed to open batches of
					// the item.
					batch.setPurchasePrice(opItem.getAverageCost());
					batch.setPurchasePriceNoTaxed(opItem.getAverageCost());
					batch.setUnitCostTaxed(opItem.getAverageCost().divide(realQuantity, SCALE, RoundingMode.HALF_EVEN));
					batch.setUnitCostNoTaxed(
							opItem.getAverageCost().divide(realQuantity, SCALE, RoundingMode.HALF_EVEN));
					avg = averageCostService.calculateAverageCost(opItem.getPresentation().getItem().getDescription(),
							opItem.getPresentation().getItem().getUuid(), place, batch.getUnitCostNoTaxed(),
							realQuantity, operation.getUuid());
					averageCostService.save(avg);
					batch.setAverageCost(avg.getCostAverage());
					updateAverageCost(opItem.getPresentation().getItem().getUuid(),
							UUID.fromString(batch.getWarehouse().getPlace()), avg.getCostAverage(), place);
				}
				BatchMovementDetail detail = new BatchMovementDetail();
				detail.setBatch(batch);
				detail.setUuid(UUID.randomUUID());
				detail.setCredit(realQuantity);
				detail.setDescription(opItem.getPresentation().getItem().getDescription());
				detail.setMovementDate(LocalDateTime.now());
				detail.setMovementType(BatchMovementType.PRODUCTION);
				detail.setOperationUuid(operationUuid);
				detail.setCostType(CostType.valueOf(inventory));
				detail.setOperationItem(opItem.getUuid());
				// The unit price is the batch average × credited quantity, so it holds a total
				// rather than a per-unit value; in average mode it is replaced by the equal cost
				// figure.
				detail.setUnitPrice(
						Objects.nonNull(batch.getAverageCost()) ? batch.getAverageCost().multiply(detail.getCredit())
								: BigDecimal.ZERO);

				if (acOperations) {
					setInfoFromAverageCostOnBatchDetails(detail, batch.getAverageCost(), detail.getCredit());
					detail.setUnitPrice(detail.getCost());
				}

				batch.getDetails().add(detail);
				batch = save(batch);
				if (Objects.nonNull(avg))
					averageCostService.save(avg);
				// The produced units raise the reservation in the auxiliary warehouse, but the
				// message is addressed with the main warehouse.
				ReservedItem ri = reservedItemService.addToReservedItem(
						UUID.fromString(detail.getBatch().getItem()), auxWarehouse.getUuid(),
						detail.getCredit(), avg);
				reservedItemService.save(ri);
				messageCreatorService.createBackendMessage(ri, MessageAction.UPDATE_RESERVED_ITEM, warehouse);

			}
		}

	}

	@Override
	public void dispatchInternalTransfer(TransferOrder transferOrder)
			throws OperationAlreadyProcessedException, NonExistingWarehouse {
		String operationUuid = transferOrder.getUuid().toString();
		final Map<String, List<OperationItem>> mapKey = transferOrder.getItems().stream()
				.filter(opItem -> opItem.getWaySale().equals(WaySaleItem.SUPPLY))
				.collect(Collectors.groupingBy(opItem -> opItem.getPresentation().getItem().getUuid().toString()));
		Iterator<Entry<String, List<OperationItem>>> itr = mapKey.entrySet().iterator();
		List<BatchMovementDetail> movements = new LinkedList<>();
		Warehouse warehouse = transferOrder.getWarehouse();
		ProcessedOperation processedOperation = registerOperation(transferOrder.getUuid().toString());
		List<OperationItem> newOpItemList = new ArrayList<>();

		// LOOKING FOR INVENTORY CONTROLL
		String inventory = configService
				.getEnterpriceInvetoryControll(transferOrder.getPlace().getEnterprise().getUuid());
		inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";
		final Boolean acOperations = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST) ? true : false;

		while (itr.hasNext()) {
			Entry<String, List<OperationItem>> entryList = itr.next();
			String itemUuid = entryList.getKey();
			List<OperationItem> listItem = entryList.getValue();
			final Item item = itemService.get(itemUuid).orElse(null);
			// The starting batch is shared by all lines of one item; exhausted regular batches
			// give way to the next unused one, and the adjustment batch is the last resort.
			Batch stock = findCurrentBatch(warehouse.getUuid(), itemUuid, null).orElse(null);
			BigDecimal qtyToAddToRec = BigDecimal.ZERO;

			for (OperationItem opItem : listItem) {
				BigDecimal quantity = opItem.getPresentation().getQuantity().multiply(opItem.getQuantity());
				BigDecimal leftQuantity = quantity;
				while (leftQuantity.compareTo(BigDecimal.ZERO) == 1) {
					if (stock == null) {
						stock = getOrCreateAdjustmentBatchWithoutMessage(warehouse, itemUuid);
					}
					if (stock.getCurrentStock().compareTo(BigDecimal.ZERO) <= 0 && !(stock instanceof AdjustmentBatch)) {
						Batch nextStock = getNextStock(warehouse.getUuid(), stock,
								movements.stream().map(m -> m.getBatch().getUuid()).collect(Collectors.toList()), null,
								itemUuid).orElse(null);
						if (nextStock != null) {
							stock = nextStock;
						} else {
							stock = getOrCreateAdjustmentBatchWithoutMessage(warehouse, itemUuid);
						}
					}
					BigDecimal cost = stock.getUnitPrice();
					BigDecimal iepsRate = stock.getTaxrateIeps();
					BigDecimal ivaRate = stock.getTaxrateIva();

					// A batch without a stored tax rate takes the item's rate, or −1 when the item
					// has none, so the receiving side's setCostInfo skips that tax.
					if (iepsRate == null) {
						if (item.getIeps() == null) {
							iepsRate = new BigDecimal("-1").setScale(SCALE, RoundingMode.HALF_EVEN);
						} else {
							iepsRate = item.getIeps().getTaxrate();
						}
					}
					if (ivaRate == null) {
						if (item.getIva() == null) {
							ivaRate = new BigDecimal("-1").setScale(SCALE, RoundingMode.HALF_EVEN);
						} else {
							ivaRate = item.getIva().getTaxrate();
						}
					}
					BatchMovementDetail detail = stock.dispatchItems(leftQuantity, cost, cost, operationUuid,
							BatchMovementType.TRANSFERED);
					detail.setDescription(opItem.getDescription());
					detail.setCostType(CostType.valueOf(inventory));

					if (acOperations) {
						setInfoFromAverageCostOnBatchDetails(detail, stock.getAverageCost(), detail.getDebit());
					}

					if (stock.getStatus() == BatchStatus.RECEIVED) {
						stock.setStatus(BatchStatus.OPEN);
					}
					// Each slice's quantity is expressed in presentations again: debit ÷
					// presentation size at 6 decimals; for example, 18 units of a 12-unit
					// presentation gives 1.500000.
					final BigDecimal detailQuantity = detail.getDebit()
							.divide(opItem.getPresentation().getQuantity(), SCALE, RoundingMode.HALF_EVEN);
					OperationItem transferOpItem = new OperationItem();
					transferOpItem.setUuid(UUID.randomUUID());
					transferOpItem.setQuantity(detailQuantity);
					transferOpItem.setUnitPrice(cost);
					transferOpItem.setTaxrateIeps(iepsRate);
					transferOpItem.setTaxrateIva(ivaRate);
					transferOpItem.setPresentation(opItem.getPresentation());
					transferOpItem.setDescription(opItem.getDescription());
					detail.setOperationItem(transferOpItem.getUuid());
					newOpItemList.add(transferOpItem);
					leftQuantity = leftQuantity.subtract(detail.getDebit());
					movements.add(detail);
					save(stock);
				}
				// The reservation drops once per line by its full quantity, valued at the last
				// batch used.
				ReservedItem reservedItem = reservedItemService.addToReservedItem(UUID.fromString(stock.getItem()),
						warehouse.getUuid(), quantity.negate(), stock.getAverageCost());
				reservedItemService.save(reservedItem);
				messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
			}
		}

		// The original lines are removed and the per-batch slices added back with their link to
		// the order, so the order leaves here with one line per slice.
		transferOrder.getItems().clear();
		for (OperationItem opItem : newOpItemList) {
			opItem.setOperation(transferOrder);
			transferOrder.getItems().add(opItem);
		}

		processedOperation.setStatus(ProcessedOperationStatus.SUCCESS);
		processedOperation = processedOperationRepository.save(processedOperation);

	}

	/**
	 * Sums the supplies of all lines, product by product, before dispatching each total oldest
	 * batch first. As in the other flows, registration runs before the stock movements.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = { ErrorExceptionRollback.class })
	public void dispatchSupplies(final Operation operation)
			throws OperationAlreadyProcessedException, NonExistingWarehouse {
		Map<String, BigDecimal> supplys = new HashMap<>();

		for (OperationItem opItem : operation.getItems()) {
			final List<KitComplexItemDTO> itemDTO = presentationService
					.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());
			for (KitComplexItemDTO kitComplexItemDTO : itemDTO) {
				// Supply units for a line are line quantity × the supply's quantity per product
				// unit, as returned by findSuppliesOfAnyKindOfProduct.
				BigDecimal realQuantity = opItem.getQuantity().multiply(kitComplexItemDTO.getQuantity());
				// Totals are accumulated per supply across lines; for example, lines of 2 and 3 of
				// a product using 0.5 give 1.0 + 1.5 = 2.5.
				if (supplys.containsKey(kitComplexItemDTO.getItemUuid())) {
					BigDecimal cumulated = supplys.get(kitComplexItemDTO.getItemUuid()).add(realQuantity);
					supplys.replace(kitComplexItemDTO.getItemUuid(), cumulated);
				} else {
					supplys.put(kitComplexItemDTO.getItemUuid(), realQuantity);
				}
			}
		}

		ProcessedOperation processedOperation = registerOperation(operation.getUuid().toString());

		// FIFO
		final Warehouse warehouse = operation.getWarehouse();
		List<BatchMovementDetail> movements = new LinkedList<>();
		String operationUuid = operation.getUuid().toString();
		for (Entry<String, BigDecimal> entry : supplys.entrySet()) {
			String supply = entry.getKey();
			BigDecimal quantity = entry.getValue();
			Item item = itemService.get(supply).orElse(null);
			Batch stock = findCurrentBatch(warehouse.getUuid(), supply, null).orElse(null);
			BigDecimal leftQuantity = quantity;
			while (leftQuantity.compareTo(BigDecimal.ZERO) == 1) {
				if (stock == null) {
					stock = getOrCreateAdjustmentBatchWithoutMessage(warehouse, supply);
				}
				// An exhausted regular batch gives way to the next unused one, and the adjustment
				// batch takes whatever is left.
				if (stock.getCurrentStock().compareTo(BigDecimal.ZERO) <= 0 && !(stock instanceof AdjustmentBatch)) {
					Batch nextStock = getNextStock(warehouse.getUuid(), stock,
							movements.stream().map(m -> m.getBatch().getUuid()).collect(Collectors.toList()), null,
							supply).orElse(null);
					if (nextStock != null) {
						stock = nextStock;
					} else {
						stock = getOrCreateAdjustmentBatchWithoutMessage(warehouse, supply);
					}
				}
				BigDecimal cost = stock.getUnitPrice();
				BigDecimal iepsRate = stock.getTaxrateIeps();
				BigDecimal ivaRate = stock.getTaxrateIva();

				if (iepsRate == null) {
					if (item.getIeps() == null) {
						iepsRate = new BigDecimal("-1").setScale(SCALE, RoundingMode.HALF_EVEN);
					} else {
						iepsRate = item.getIeps().getTaxrate();
					}
				}
				if (ivaRate == null) {
					if (item.getIva() == null) {
						ivaRate = new BigDecimal("-1").setScale(SCALE, RoundingMode.HALF_EVEN);
					} else {
						ivaRate = item.getIva().getTaxrate();
					}
				}

				// Each slice is recorded as TRANSFERED at the batch's unit price, used as both
				// price and cost; batch and detail messages follow with no pause in between.
				BatchMovementDetail detail = stock.dispatchItems(leftQuantity, cost, cost, operationUuid,
						BatchMovementType.TRANSFERED);
				detail.setDescription(item.getDescription());

				if (stock.getStatus() == BatchStatus.RECEIVED) {
					stock.setStatus(BatchStatus.OPEN);
				}
				leftQuantity = leftQuantity.subtract(detail.getDebit());
				movements.add(detail);
				save(stock);
				messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
				messageCreatorService.createBackendMessage(detail, MessageAction.MAKE_DETAIL_BATCH, warehouse);
			}
		}

		processedOperation.setStatus(ProcessedOperationStatus.SUCCESS);
		processedOperation = processedOperationRepository.save(processedOperation);

		messageCreatorService.createBackendMessage(processedOperation, MessageAction.MAKE_PROCESSED_OPERATION,
				warehouse);
	}

	@Override
	public Map<String, Object> theresExistenceWithoutReserved(List<OperationItem> operationItems, Warehouse warehouse)
			throws NonExistingWarehouse {
		Map<String, Object> response = new HashMap<>();
		Map<String, BigDecimal> supplys = new HashMap<>();

		for (OperationItem opItem : operationItems) {
			final List<KitComplexItemDTO> itemDTO = presentationService
					.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());
			for (KitComplexItemDTO kitComplexItemDTO : itemDTO) {
				BigDecimal realQuantity = opItem.getQuantity().multiply(kitComplexItemDTO.getQuantity());
				if (supplys.containsKey(kitComplexItemDTO.getItemUuid())) {
					BigDecimal cumulated = supplys.get(kitComplexItemDTO.getItemUuid()).add(realQuantity);
					supplys.replace(kitComplexItemDTO.getItemUuid(), cumulated);
				} else {
					supplys.put(kitComplexItemDTO.getItemUuid(), realQuantity);
				}
			}
		}

		for (final Entry<String, BigDecimal> entry : supplys.entrySet()) {
			if (!theresExistence(warehouse, entry.getKey(), entry.getValue())) {
				Item item = itemService.get(entry.getKey()).orElse(null);
				String msg = "No hay disponibilidad del insumo: ";
				if (item != null) {
					msg = msg + item.getDescription();
				}
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, msg);
				return response;
			}
		}

		response.put(IS_VALID, TRUE);
		return response;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = { ErrorExceptionRollback.class })
	public void processBuyOrderRollback(final BuyOrder buyOrder) throws ErrorExceptionRollback {

		ProcessedOperation processedOperation;
		try {
			processedOperation = registerOperation(buyOrder.getUuid().toString());
		} catch (OperationAlreadyProcessedException e) {

			throw new ErrorExceptionRollback(e.getMessage());
		}

		for (OperationItem item : buyOrder.getItems()) {
			item.getPresentation().getQuantity().multiply(item.getQuantity());

			addBatchFromBuyOrder(item, buyOrder, buyOrder.getWarehouse());
		}

		processedOperation.setStatus(ProcessedOperationStatus.SUCCESS);
		processedOperation = processedOperationRepository.save(processedOperation);

	}

	@Override
	@Transactional
	public Warehouse findWarehouseForOperation(final Operation operation) {
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(BatchMovementDetail.class)
				.createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
				.createAlias("batch.warehouse", "warehouse", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("operationUuid", operation.getUuid().toString()))
				.addOrder(Order.desc("movementDate")).setMaxResults(1);
		List<BatchMovementDetail> movements = criteria.list();
		return movements.get(0).getBatch().getWarehouse();
	}

	@Override
	@Transactional
	public Boolean updateAverageCost(final UUID item, final UUID placeUuid, final BigDecimal navg, final Place place) {
		Session session = em.unwrap(Session.class);
		List<UUID> batches = session.createCriteria(Batch.class).createAlias("warehouse", "warehouse")
				.add(Restrictions.eq("item", item.toString()))
				.add(Restrictions.eq("warehouse.place", placeUuid.toString()))
				.add(Restrictions.or(Restrictions.eq("status", BatchStatus.RECEIVED),
						Restrictions.eq("status", BatchStatus.OPEN)))
				.setProjection(Projections.property("uuid")).list();

		int numUpdated = 0;
		if (!batches.isEmpty()) {
			// This is a bulk HQL update, so batch entities already loaded in the session keep
			// their old average; this is why callers also set the average on the batch they are
			// holding.
			numUpdated = updateAvgBatches(batches, navg);
		}

		if (numUpdated > 0) {
			BatchAverageCostUpdateDTO dto = new BatchAverageCostUpdateDTO();
			dto.setAverageCost(navg);
			dto.setBatches(batches);
			final Optional<Channel> channel = channelService.getChannelByPlace(place);
			if (channel.isPresent()) {
				messageCreatorService.createBackendMessage(dto, MessageAction.AVERAGE_COST_UPDATES_ON_BATCHES,
						Arrays.asList(channel.get()));
			}
			return true;
		} else {
			return false;
		}

	}

	@Override
	public int updateAvgBatches(final List<UUID> batches, final BigDecimal navg) {
		int numUpdated = 0;
		Session session = em.unwrap(Session.class);
		Query batchesUpdate = session.createQuery("UPDATE Batch SET averageCost=:avgc WHERE uuid IN (:ids)");
		batchesUpdate.setParameter("avgc", navg);
		batchesUpdate.setParameter("ids", batches);
		numUpdated = batchesUpdate.executeUpdate();
		return numUpdated;
	}

	@Override
	@Transactional
	public List<BatchInfoState> negativeBatchAdjust(final Warehouse warehouse, final List<UUID> items) {
		final String consulta = "select\t bt.uuid, cast(bt.item as uuid) as item , bt.batch_size - bt.saled_items as amount, bq.total as quantity, bt.warehouse_uuid as warehouse from stck_batch as bt \r\n"
				+ "inner join (\r\n" + "\tselect  bt.warehouse_uuid, bt.item, sum(bt.batch_size) - sum(bt.saled_items) as total  from stck_batch as bt \r\n"
				+ "\twhere bt.dtype = 'Batch' and bt.warehouse_uuid = :stock\r\n"
				+ "\tand cast(bt.item as uuid)  in (:items)\r\n"
				+ "\tand (bt.status = 'OPEN' or bt.status = 'RECEIVED') group by bt.item, bt.warehouse_uuid\r\n"
				+ ") as bq on (bq.item = bt.item)\r\n" + "where bt.dtype = 'AdjustmentBatch' and bt.warehouse_uuid = :stock\r\n"
				+ "and cast(bt.item as uuid)  in (:items)\r\n"
				+ "and bt.batch_size - bt.saled_items < 0;";
		@SuppressWarnings("unchecked")
		final List<BatchInfoState> page = (List<BatchInfoState>) em.unwrap(Session.class)
				.createSQLQuery(consulta).addScalar("uuid", StandardBasicTypes.UUID_CHAR)
				.addScalar("amount", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("quantity", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("warehouse", StandardBasicTypes.UUID_CHAR).addScalar("item", StandardBasicTypes.UUID_CHAR)
				.setResultTransformer(new AliasToBeanResultTransformer(BatchInfoState.class))
				.setParameter("stock", warehouse.getUuid()).setParameter("items", items).getResultList();
		return page;

	}

	@Override
	@Transactional(rollbackFor = { ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	public List<BatchMovementDetail> fitAdjustmentBatch(final Warehouse warehouse, final String item,
			final BigDecimal quantity, final BigDecimal saleUnitPrice, final BatchMovementType mvntType)
			throws OperationAlreadyProcessedException {
		List<BatchMovementDetail> movements = new ArrayList<>();
		BigDecimal leftQuantity = quantity;
		while (leftQuantity.compareTo(BigDecimal.ZERO) > 0) {
			Map<String, Boolean> load = new HashMap<>();
			load.put("details", Boolean.TRUE);
			Batch stock = findBatchForRollbackProccess(warehouse, item, load).orElse(null);
			BatchMovementDetail movementIn = stock != null ? getFirstMovementDetail(stock.getUuid()) : null;
			Batch adjustmentBatch = findAdjustmentBatchForRollbackProccess(warehouse, item).orElse(null);

			if (stock == null || adjustmentBatch == null || movementIn == null) {
				break;
			}
			BatchMovementDetail detail = stock.dispatchItems(leftQuantity, saleUnitPrice, movementIn.getOperationUuid(),
					mvntType);
			leftQuantity = leftQuantity.subtract(detail.getDebit());

			// The adjustment batch receives exactly what the regular batch gave, at price and cost
			// zero, so the two movements balance.
			BatchMovementDetail detailAdjustmentBatch = adjustmentBatch.insertItems(detail.getDebit(), BigDecimal.ZERO,
					BigDecimal.ZERO, movementIn.getOperationUuid(), mvntType);
			movements.add(detail);
			movements.add(detailAdjustmentBatch);

			if (stock.getStatus() == BatchStatus.RECEIVED) {
				stock.setStatus(BatchStatus.OPEN);
			}
			save(stock);
			save(adjustmentBatch);

			messageCreatorService.createBackendMessage(stock, MessageAction.UPDATE_BATCH, warehouse);
			messageCreatorService.createBackendMessage(adjustmentBatch, MessageAction.UPDATE_BATCH, warehouse);
			sleep();
			messageCreatorService.createBackendMessage(detail, MessageAction.MAKE_DETAIL_BATCH, warehouse);
			messageCreatorService.createBackendMessage(detailAdjustmentBatch, MessageAction.MAKE_DETAIL_BATCH,
					warehouse);

		}

		return movements;

	}

	@Transactional(rollbackFor = { ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	private BatchMovementDetail getFirstMovementDetail(final UUID batch) {
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(BatchMovementDetail.class)
				.createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("batch.uuid", batch)).addOrder(Order.asc("movementDate")).setMaxResults(1);
		BatchMovementDetail movements = (BatchMovementDetail) criteria.uniqueResult();
		return movements;
	}

	@Override
	@Transactional(rollbackFor = { ErrorExceptionRollback.class }, propagation = Propagation.REQUIRED)
	public boolean adjustNegativeBatch(final Warehouse warehouse, final List<UUID> items) throws OperationAlreadyProcessedException {
		List<BatchInfoState> data = negativeBatchAdjust(warehouse, items);

		if (data != null && !data.isEmpty()) {
			BigDecimal quantity = BigDecimal.ZERO;
			for (final BatchInfoState batchInfoState : data) {
				if (batchInfoState.getAmount().add(batchInfoState.getQuantity()).compareTo(BigDecimal.ZERO) >= 0) {
					quantity = batchInfoState.getAmount().abs();
				} else {
					quantity = batchInfoState.getQuantity();
				}

				try {
					fitAdjustmentBatch(warehouse, batchInfoState.getItem().toString(), quantity, BigDecimal.ZERO,
							BatchMovementType.INCOMINGADJUST);
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new OperationAlreadyProcessedException(String.format(e.getMessage()));
				}
			}
			return true;
		}
		return false;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
	public void replaceOperationItemThatAffectStock(OperationItem origin, OperationItem replace) {

		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(BatchMovementDetail.class)
				.createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("operationItem", origin.getUuid()))
				.add(Restrictions.eq("movementType", BatchMovementType.SALE)).addOrder(Order.desc("movementDate"));
		List<BatchMovementDetail> movements = criteria.list();
		// Messages are addressed with the warehouse of the newest matched movement.
		Warehouse warehouse = movements.isEmpty() ? null : movements.get(0).getBatch().getWarehouse();

		if (movements != null) {
			for (BatchMovementDetail batchMovementDetail : movements) {

				BatchMovementDetail replaceMovement = batchMovementDetail.copy();
				replaceMovement.setOperationItem(replace.getUuid());

				replaceMovement.setOperationUuid(replace.getOperation().getUuid().toString());
				replaceMovement.setMovementDate(LocalDateTime.now());

				BatchMovementDetail negateMovement = batchMovementDetail.copy();
				// The reversing copy swaps sides: its credit takes the original debit and its
				// debit becomes zero.
				negateMovement.setCredit(negateMovement.getDebit());
				negateMovement.setDebit(BigDecimal.ZERO);
				negateMovement.setMovementDate(LocalDateTime.now());
				negateMovement.setMovementType(BatchMovementType.RETURN);

				Batch batch = batchMovementDetail.getBatch();
				batch.addMovementDetail(negateMovement);
				batch.addMovementDetail(replaceMovement);

				save(batch);
				messageCreatorService.createBackendMessage(replaceMovement, MessageAction.MAKE_DETAIL_BATCH, warehouse);
				messageCreatorService.createBackendMessage(negateMovement, MessageAction.MAKE_DETAIL_BATCH, warehouse);
			}

		}

	}

}
