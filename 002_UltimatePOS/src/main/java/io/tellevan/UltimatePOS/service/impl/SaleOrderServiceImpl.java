/*
 * Runs the life of a sale order that mirrors another enterprise's buy order: it is created from
 * that buy order, reserves warehouse supplies, is authorized against the client's credit, and is
 * dispatched with stock processing, a cloud credit and a stamped invoice. It can be cancelled
 * directly or through a request and answer. Status moves from CREATE to PROCESSING on reservation,
 * to AUTHORIZED and back, then to IN_TRANSIT on dispatch, and each step refuses the statuses it
 * cannot follow. For internal orders, most status changes are copied to the parent buy order, and
 * each save emits a backend message. Operations answer with a map that holds isValid and, on
 * refusal, a message.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.InvoiceType;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.SaleOrder;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.domain.enumeration.OperationRequestType;
import io.tellevan.UltimatePOS.invoice.controller.StampController;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.BuyOrderRepository;
import io.tellevan.UltimatePOS.repository.SaleOrderRepository;
import io.tellevan.UltimatePOS.service.BuyOrderService;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.service.CreditAccountService;
import io.tellevan.UltimatePOS.service.CreditService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.SaleOrderService;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reservations are counted per supply. Each line's presentation is expanded with
 * findSuppliesOfAnyKindOfProduct, and each supply gets sent quantity times its factor. Reserving,
 * releasing, checking availability and dispatching all use this same product, so they must stay in
 * step when one of them changes.
 */
@Service
public class SaleOrderServiceImpl extends BaseServiceImpl implements SaleOrderService {

	/**
	 * Used to note the branches for non-internal orders, which change no stock, and to log
	 * missing-warehouse errors during dispatch.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SaleOrderServiceImpl.class.getName());

	/**
	 * Keys of the result maps the order operations return. Callers read isValid to know whether
	 * the step was applied, and message for the reason it was refused. Some methods write the same
	 * keys as string literals.
	 */
	private static final String IS_VALID = "isValid";
	private static final String MESSAGE = "message";

	/**
	 * Boxed flags stored in the response maps. The maps are read back with a cast to Boolean, as
	 * dispath does with the batch service result.
	 */
	private static final Boolean TRUE = Boolean.TRUE;
	private static final Boolean FALSE = Boolean.FALSE;

	/**
	 * Unwrapped to a Hibernate Session so that getAll and getByBuyOrder can build Criteria
	 * queries.
	 */
	private EntityManager entityManager;

	/**
	 * Loads and saves sale orders. The buy order repository is used only by the cancellation
	 * paths, which save the parent buy order directly; the other paths go through buyOrderService.
	 */
	private SaleOrderRepository saleOrderRepository;
	private BuyOrderRepository buyOrderRepository;

	private BatchService batchService;
	private BuyOrderService buyOrderService;
	private CreditAccountService creditAccountService;
	private FolioService folioService;
	private OperationItemService operationItemService;
	private PlaceService placeService;
	private PresentationService presentationService;
	private ReservedItemService reservedItemService;
	private WarehouseService warehouseService;
	private CreditService creditService;
	private StampController stampController;
	private ClientService clientService;
	private MessageCreatorService messageCreatorService;

	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setSaleOrderRepository(SaleOrderRepository saleOrderRepository) {
		this.saleOrderRepository = saleOrderRepository;
	}

	@Autowired
	public void setBatchService(BatchService batchService) {
		this.batchService = batchService;
	}

	@Autowired
	public void setBuyOrderService(BuyOrderService buyOrderService) {
		this.buyOrderService = buyOrderService;
	}

	@Autowired
	public void setCreditAccountService(CreditAccountService creditAccountService) {
		this.creditAccountService = creditAccountService;
	}

	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}

	@Autowired
	public void setOperationItemService(OperationItemService operationItemService) {
		this.operationItemService = operationItemService;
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
	public void setReservedItemService(ReservedItemService reservedItemService) {
		this.reservedItemService = reservedItemService;
	}

	@Autowired
	public void setWarehouseService(WarehouseService warehouseService) {
		this.warehouseService = warehouseService;
	}

	@Autowired
	public void setCreditService(CreditService creditService) {
		this.creditService = creditService;
	}

	@Autowired
	public void setStampController(StampController stampController) {
		this.stampController = stampController;
	}

	@Autowired
	public void setClientService(ClientService clientService) {
		this.clientService = clientService;
	}

	@Autowired
	public void setBuyOrderRepository(BuyOrderRepository buyOrderRepository) {
		this.buyOrderRepository = buyOrderRepository;
	}

	/**
	 * Lists one page of the enterprise's sale orders as maps of selected fields, newest first,
	 * with the total row count and page count. A first query counts the rows; the same criteria
	 * then fetches the page.
	 */
	@Override
	public PagePos<Map<String, Object>> getAll(int pageNumber, int pageSize, Map<String, Object> filters, Enterprise enterprise) {
		// The Criteria API used below needs the Hibernate Session behind the JPA entity manager.
		Session session = entityManager.unwrap(Session.class);
		// Each row is returned as a map keyed by these aliases. The date comes from varCar32, and
		// both issuer and provider are filled from the receiver's name.
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("varCar32").as("date"))
				.add(Projections.property("status").as("status"))
				.add(Projections.property("receiver.name").as("issuer"))
				.add(Projections.property("receiver.name").as("provider"))
				.add(Projections.property("place.name").as("place"))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("dueDate").as("dueDate"))
				.add(Projections.property("audit.createdOn").as("createdOn"));
		
		List<OperationStatus> statusList = new ArrayList<OperationStatus>();
		statusList.add(OperationStatus.SENT);
		statusList.add(OperationStatus.PROCESSING);
		Criteria criteria = session.createCriteria(SaleOrder.class);
		// The enterprise restriction keeps each caller to its own orders. The receiver and place
		// joins are left outer joins, so orders without them are still counted and listed, with
		// null names.
		criteria.createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
				.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
				.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("enterprise.uuid", enterprise.getUuid()));

		// Folio and issuer filters are case-insensitive substring matches, applied only when the
		// key holds a non-empty string. A non-String value under either key fails the cast.
		if (filters.containsKey("folio") && !StringUtils.isEmpty((String) filters.get("folio"))) {
			criteria.add(Restrictions.ilike("folio", (String) filters.get("folio"), MatchMode.ANYWHERE));
		}
		if (filters.containsKey("issuer") && !StringUtils.isEmpty((String) filters.get("issuer"))) {
			criteria.add(Restrictions.ilike("receiver.name", (String) filters.get("issuer"), MatchMode.ANYWHERE));
		}
		// Get numbers page
		Long count = (Long) criteria
				.setProjection(Projections.rowCount())
				.uniqueResult();
		// Page count is the ceiling of count over pageSize. For example, 25 rows at size 10 give 2
		// with remainder 5, so 3 pages. pageSize must be positive, since zero throws
		// ArithmeticException in the remainder.
		Long numPages;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}

		// Paginar
		int initPage = pageNumber * pageSize;

		// Escojer campos necesarios
		criteria.setProjection(null);
		// The count projection is cleared and replaced on the same criteria, so the filters and
		// joins built above apply to both queries. The map transformer is set after the
		// projection, so each row comes back keyed by alias.
		criteria.setProjection(projections);
		criteria.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);

		criteria.addOrder(Order.desc("audit.createdOn"));

		// pageNumber is zero-based. Page 2 at size 10 starts at row 20 of the createdOn-descending
		// order.
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		// With no matching rows, the list query is skipped and an empty list is returned with zero
		// items. numPages is also zero, because 0 % pageSize is 0.
		if (count != 0) {
			PagePos<Map<String, Object>> page = new PagePos<Map<String, Object>>();
			List<Map<String, Object>> results = criteria.list();
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<Map<String, Object>> page = new PagePos<Map<String, Object>>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}
	
	@Override
	public SaleOrder getToUpdateByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
		return saleOrderRepository.getToUpdateByUuidAndEnterprise(uuid, enterprise);
	}

	@Override
	public SaleOrder getToReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
		return saleOrderRepository.getToReadByUuidAndEnterprise(uuid, enterprise);
	}

	/**
	 * Reserves supplies for the sent quantities in body and moves the order to PROCESSING.
	 * Validation runs first and also fills each body line's presentation, quantity and way of sale
	 * from the stored line. The availability check and the reservation below rely on those filled
	 * lines.
	 */
	@Override
	@Transactional
	public Map<String, Object> secludeItems(UUID uuid, SaleOrder body, Enterprise enterprise) throws NonExistingWarehouse {
		Map<String, Object> response = validateToSeclude(uuid, body, enterprise);
		if (Boolean.FALSE.equals((Boolean) response.get(IS_VALID)))
			return response;
		// The order is loaded again through the update lookup after validation used the read
		// lookup. The warehouse was already checked against the order's place in validation.
		SaleOrder saleOrder = getToUpdateByUuidAndEnterprise(uuid, enterprise);
		Warehouse warehouse = warehouseService.getByPlace(body.getWarehouse().getUuid(), saleOrder.getPlace().getUuid().toString()).orElse(null);

		// Re-seclusion of an order already in PROCESSING or AUTHORIZED first releases the quantities
		// it reserved before. The new quantities are reserved again further down, so each supply is
		// counted only once.
		if(saleOrder.getStatus().equals(OperationStatus.PROCESSING) ||
				saleOrder.getStatus().equals(OperationStatus.AUTHORIZED)) {
			// Only internal orders touch ReservedItem. Each supply's reservation is lowered by the
			// stored sent quantity times the supply factor. For example, sent 4 of a product that
			// uses 2.5 of a supply releases 10.
			if(Boolean.TRUE.equals(saleOrder.getIsInternal())) {
				for (OperationItem opItem : saleOrder.getItems()) {
					List<KitComplexItemDTO> itemDTO = presentationService.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());
					for(KitComplexItemDTO kitComplexItemDTO : itemDTO){
						UUID item = UUID.fromString(kitComplexItemDTO.getItemUuid());
						BigDecimal realQuantity = opItem.getSentQuantity().multiply(kitComplexItemDTO.getQuantity());

						// SUBTRACT TO RESERVED_ITEM THE OPERATION QUANTITY TO LEAVE THE BOARDED QUANTITY BEFORE UPDATE THE SALE ORDER
						ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item, warehouse.getUuid());
						reservedItem.subtractReservedItem(realQuantity);
						reservedItem = reservedItemService.update(reservedItem);
						messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
					}
				}
			}else{
				LOGGER.info("On this section will remove item from reservedItem");
			}
		}

		// Availability is measured on the body lines after the old reservation was released, so
		// quantities this order already held count as free again. On a shortage, the method
		// returns before any new reservation is made. The message names the first line whose
		// availability came out negative, or NONE.
		if (!this.getItemsAvailabity(body, warehouse)) {
			Optional<OperationItem> item = body.getItems().stream().filter( $ -> $.getAvailability().compareTo(BigDecimal.ZERO) < 0).findFirst();
			String product = "NONE";
			if (item.isPresent()){
				product = item.get().getDescription();
			}
			response.put(IS_VALID, FALSE);
			response.put("saleOrder", body);
			response.put(MESSAGE, String.format("No hay suficiente inventario para: %s", product));
			return response;
		}

		// Maps each body line id to its sent quantity, which is also copied into the line's
		// quantity so the reservation service sees the new amount. The stored lines are updated
		// from this map by id below.
		Map<UUID, BigDecimal> fakeItem = new HashMap<>();
		for (OperationItem opItem : body.getItems()) {
			opItem.setQuantity(opItem.getSentQuantity());
			fakeItem.put(opItem.getUuid(), opItem.getQuantity());
		}

		if(Boolean.TRUE.equals(saleOrder.getIsInternal())){
			// Reserves the new quantities in the chosen warehouse. The body lines carry the
			// presentations that validation copied from the stored lines.
			reservedItemService.addReservedProductItems(body.getItems(), warehouse.getUuid());
		}else{
			LOGGER.info("On this section will reserve item from reservedItem when is not an internal saleOrder");
		}

		// Stored lines take their new sent quantity and quantity from the map, then recompute
		// taxes and amount before the order totals. Validation checked equal line counts and that
		// each body id belongs to this order, so each stored line is expected to find its quantity
		// here.
		for (OperationItem opItem : saleOrder.getItems()) {
			BigDecimal quantity = fakeItem.get(opItem.getUuid());
			opItem.setSentQuantity(quantity);
			opItem.setQuantity(quantity);
			opItem.calculateTaxes();
			opItem.setAmount(opItem.calculateTotal());
		}

		// The warehouse is recorded on the order here. dispath and cancel later read it back to
		// process stock and release reservations.
		saleOrder.calculateTotales();
		saleOrder.setWarehouse(warehouse);
		saleOrder.setStatus(OperationStatus.PROCESSING);
		saleOrder = this.save(saleOrder);
		messageCreatorService.createBackendMessage(saleOrder, MessageAction.PROCESSING_SALE_ORDER);

		// The parent buy order follows to PROCESSING only while it is still SENT. Re-reserving an
		// order whose buy order has moved past SENT leaves that buy order as it is.
		if(Boolean.TRUE.equals(saleOrder.getIsInternal())){
			BuyOrder buyOrder = buyOrderService.getForUpdateByUuidAndEnterprise(saleOrder.getParentOperation().getUuid(), saleOrder.getParentOperation().getEnterprise());
			if(buyOrder.getStatus().equals(OperationStatus.SENT)){
				buyOrder.setStatus(saleOrder.getStatus());
				buyOrderService.save(buyOrder);
				messageCreatorService.createBackendMessage(buyOrder, MessageAction.BUY_ORDER_PROCESSING);
			}
		}

		response.put(IS_VALID, TRUE);
		return response;
	}

	/**
	 * Checks the request in a fixed order and returns at the first failure, so the message names
	 * only the first problem. On success it mutates body: each line gets way of sale SUPPLY,
	 * quantity equal to its sent quantity, and the stored line's presentation. secludeItems needs
	 * these for its supply lookups.
	 */
	@Override
	public Map<String, Object> validateToSeclude(UUID uuid, SaleOrder body, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<>();
		SaleOrder saleOrder = getToReadByUuidAndEnterprise(uuid, enterprise);

		if (saleOrder == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró requisición de compra con el Id %s", uuid.toString()));
			return response;
		}

		// Cancelled, cancel-requested and in-transit orders cannot be reserved. CREATE, PROCESSING
		// and AUTHORIZED pass, as does any status not tested here.
		if(saleOrder.getStatus().equals(OperationStatus.CANCEL)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta se encuantra cancelada");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CANCEL_REQUEST)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta se encuentra en proceso de cancelación.");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta se encuentra en transito");
			return response;
		}

		if (body.getWarehouse() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Almacén es requerido");
			return response;
		}

		UUID warehouseUuid = body.getWarehouse().getUuid();
		if (warehouseUuid == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Id de almacén es requerido");
			return response;
		}

		// The warehouse must belong to the order's place, not merely exist. secludeItems repeats
		// this same lookup to get the entity.
		Warehouse warehouse = warehouseService.getByPlace(warehouseUuid, saleOrder.getPlace().getUuid().toString()).orElse(null);
		if (warehouse == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró almacén con el Id %s", warehouseUuid.toString()));
			return response;
		}

		List<OperationItem> items = body.getItems();
		if (items == null || items.isEmpty()) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Los artículos son requeridos");
			return response;
		}
		
		// The body must carry exactly as many lines as the stored order. It cannot add or drop
		// lines, only change their quantities.
		if(saleOrder.getItems().size() != body.getItems().size() ){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La cantidad de artpiculos no son iguales");
			return response;
		}

		for (OperationItem bodyOpItem : body.getItems()) {
			if (bodyOpItem.getUuid() == null) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "Id de artículo es requerido");
				return response;
			}

			// Each body id is looked up within this order, so ids that belong to another order are
			// refused.
			OperationItem opItem = operationItemService.getByUuidAndOperation(bodyOpItem.getUuid(), saleOrder);
			if (opItem == null) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, String.format("No se encontró artículo con el Id %s", bodyOpItem.getUuid().toString()));
				return response;
			}

			if (bodyOpItem.getSentQuantity() == null) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, String.format("La cantidad a apartar de %s es requerida", opItem.getDescription()));
				return response;
			}

			// Zero is accepted and leaves that line with nothing reserved; only negative amounts
			// are refused. authorize later requires at least one positive line.
			if (bodyOpItem.getSentQuantity().compareTo(BigDecimal.ZERO) == -1) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, String.format("La cantidad a apartar de %s debe ser mayor o igual a cero", opItem.getDescription()));
				return response;
			}
			
			bodyOpItem.setWaySale(WaySaleItem.SUPPLY);
			bodyOpItem.setQuantity(bodyOpItem.getSentQuantity());
			bodyOpItem.setPresentation(opItem.getPresentation());
			opItem = null;
		}

		response.put(IS_VALID, TRUE);
		return response;
	}

	/**
	 * Ships an authorized order: processes stock, releases its reservations, sets order and parent
	 * to IN_TRANSIT, then creates a cloud credit and stamps an invoice. Refusals before the stock
	 * step return a map. Failures from credit creation or stamping throw ErrorExceptionRollback,
	 * which the rollbackFor setting turns into a rollback of this transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> dispath(String saleOrderUuid, Enterprise enterprise, OriginOperation origin) throws ErrorExceptionRollback {

		Map<String, Object> response = new HashMap<>();
		UUID uuid = UUID.fromString(saleOrderUuid);
		SaleOrder saleOrder = getToUpdateByUuidAndEnterprise(uuid, enterprise);

		// A pending cancellation request blocks dispatch before any status is looked at.
		if(OperationRequestType.CANCEL.equals(saleOrder.getRequestType())){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Fue solicitada la cancelación de la orden de venta. Debe responder la solicitud antes de continuar.");
			return response;
		}

		// CANCEL, CANCEL_REQUEST, IN_TRANSIT, CREATE and PROCESSING are refused in turn. An
		// authorized order goes on to the stock steps.
		if(saleOrder.getStatus().equals(OperationStatus.CANCEL)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra cancelada");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CANCEL_REQUEST)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra en proceso de cancelación.");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta ya se encuentra en transito");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CREATE)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta aún no ha procesado el apartado");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.PROCESSING)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta no está autorizada");
			return response;
		}
		// Uses the warehouse stored when the order was reserved. secludeItems sets it, so the
		// order must have gone through reservation first.
		String warehouseUuid = saleOrder.getWarehouse().getUuid().toString();
		Warehouse warehouse = warehouseService.get(warehouseUuid).orElse(null);

		if (warehouse == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró almacén con el Id %s", warehouseUuid));
			return response;
		}
		try {
			// For internal orders, the stock check replaces the response map with the batch
			// service's own result. When that result reports isValid false, it is returned
			// unchanged.
			if(Boolean.TRUE.equals(saleOrder.getIsInternal())){
				response = batchService.theresExistenceWithoutReserved(saleOrder.getItems(), warehouse);
				if(!((Boolean) response.get(IS_VALID)))
					return response;
			}
		} catch (NonExistingWarehouse e) {
			LOGGER.error(e.getMessage());
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No hay existencias");
			return response;
		}

		try {
			if(Boolean.TRUE.equals(saleOrder.getIsInternal())){
				// Stock is processed for all lines first. Then each supply's reservation is
				// lowered by the same sent quantity times factor that was reserved for it, so the
				// dispatched amounts are no longer held as reserved.
				batchService.proccessOperationOnStock(saleOrder, saleOrder.getItems());
				Map<UUID, Map<String, BigDecimal>> infoRelation = new HashMap<>();

				for (OperationItem opItem : saleOrder.getItems()) {
					List<KitComplexItemDTO> itemDTO = presentationService.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());

					for(KitComplexItemDTO kitComplexItemDTO : itemDTO){
						UUID item = UUID.fromString(kitComplexItemDTO.getItemUuid());
						BigDecimal realQuantity = opItem.getSentQuantity().multiply(kitComplexItemDTO.getQuantity());
						ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item, warehouse.getUuid());
						reservedItem.subtractReservedItem(realQuantity);
						reservedItem = reservedItemService.update(reservedItem);
						messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
					}

					// Quantity is set to the sent quantity, so taxes and amount are recomputed on
					// what actually ships.
					opItem.setQuantity(opItem.getSentQuantity());
					opItem.setPrice(TRUE);
					opItem.calculateTaxes();
					opItem.setAmount(opItem.calculateTotal());

					// Per-line figures for the parent buy order are keyed by copyOf, which
					// createFromBuyOrder set to the buy line's id. The quntity key is spelled the
					// same way where it is read back below.
					Map<String, BigDecimal> info = new HashMap<>();
					info.put("quntity", opItem.getQuantity());
					info.put("unitPrice", opItem.getUnitPrice());
					// Stores the per-unit base for the buy order line at scale 6 with HALF_EVEN,
					// e.g. priceBase 100 over quantity 3 gives 33.333333. A line whose quantity is
					// zero stores a priceBase of zero, since validation allows a sent quantity of
					// zero.
					info.put("priceBase", opItem.getQuantity().signum() == 0 ? BigDecimal.ZERO : opItem.getPriceBase().divide(opItem.getQuantity(),6 , RoundingMode.HALF_EVEN));
					infoRelation.put(opItem.getCopyOf(), info);
				}

				// Totals are recomputed from the updated lines before the order is saved as
				// IN_TRANSIT.
				saleOrder.calculateTotales();
				saleOrder.setStatus(OperationStatus.IN_TRANSIT);
				saleOrder = this.save(saleOrder);
				messageCreatorService.createBackendMessage(saleOrder, MessageAction.IN_TRANSIT_SALE_ORDER);

				if(Boolean.TRUE.equals(saleOrder.getIsInternal())){
					BuyOrder buyOrder = buyOrderService.getForUpdateByUuidAndEnterprise(saleOrder.getParentOperation().getUuid(), saleOrder.getParentOperation().getEnterprise());
					buyOrder.setStatus(saleOrder.getStatus());
					// Buy lines with a matching sale line take its shipped quantity, unit price
					// and per-unit base. Lines without one are set to zero, such as those whose
					// product was not found in the provider catalog at creation.
					for(OperationItem buyItem : buyOrder.getItems()){
						if(infoRelation.containsKey(buyItem.getUuid())){
							Map<String, BigDecimal> info = infoRelation.get(buyItem.getUuid());
							buyItem.setSentQuantity(info.get("quntity"));
							buyItem.setUnitPrice(info.get("unitPrice"));
							buyItem.setPriceBase(info.get("priceBase"));
						}else{
							buyItem.setSentQuantity(BigDecimal.ZERO);
							buyItem.setUnitPrice(BigDecimal.ZERO);
							buyItem.setPriceBase(BigDecimal.ZERO);
						}
					}
					buyOrderService.save(buyOrder);
					messageCreatorService.createBackendMessage(buyOrder, MessageAction.BUY_ORDER_IN_TRANSIT);
				}

				// Builds a credit document from the shipped order. Receiver, tax payer code,
				// enterprise and place come from the order, the order becomes its parent, and
				// owner and creating user come from the base service.
				Credit credit = new Credit();
				credit.setUuid(UUID.randomUUID());
				credit.setOrigin(origin);
				credit.setOwner(getOwner());
				Audit audit = new Audit();
				audit.setCreatedBy(getUser());
				audit.setCreatedOn(LocalDateTime.now());
				credit.setAudit(audit);
	
				credit.setReceiver(saleOrder.getReceiver());
				credit.setTaxPayerCode(saleOrder.getReceiver().getTaxPayerCode());
				credit.setEnterprise(saleOrder.getEnterprise());
				credit.setPlace(saleOrder.getPlace());
				credit.setParentOperation(saleOrder);
	
				// Each sale line is copied into a new line with a fresh id and way of sale UNIT,
				// attached to the credit. The sale order's own lines are not changed.
				for (OperationItem opItem : saleOrder.getItems()) {
					OperationItem operationItem = new OperationItem();
					operationItem.setUuid(UUID.randomUUID());
	
					operationItem.setAmount(opItem.getAmount());
					operationItem.setDescription(opItem.getDescription());
					operationItem.setDiscount(opItem.getDiscount());
					operationItem.setIepsGenerated(opItem.getIepsGenerated());
					operationItem.setItemPrice(opItem.getItemPrice());
					operationItem.setIvaGenerated(opItem.getIvaGenerated());
					operationItem.setPriceBase(opItem.getPriceBase());
					operationItem.setQuantity(opItem.getQuantity());
					operationItem.setSentQuantity(opItem.getSentQuantity());
					operationItem.setTaxrateIeps(opItem.getTaxrateIeps());
					operationItem.setTaxrateIva(opItem.getTaxrateIva());
					operationItem.setUnit(opItem.getUnit());
					operationItem.setUnitPrice(opItem.getUnitPrice());
					operationItem.setWaySale(WaySaleItem.UNIT);
					operationItem.setPrice(opItem.getPrice());
					operationItem.setVisible(opItem.getVisible());
					operationItem.setPresentation(opItem.getPresentation());
					operationItem.setOperation(credit);
					operationItem.setSequence(opItem.getSequence());
	
					credit.getItems().add(operationItem);
				}

				// Credit totals are computed from the copied lines before the credit is sent.
				credit.calculateTotales();
	
				// The cloud call's map becomes the response. If it reports invalid, its message is
				// thrown, rolling back the stock processing and saves made in this call.
				response = creditService.createCreditOnCloud(credit, saleOrder.getEnterprise());
				if (!((Boolean) response.get(IS_VALID))) {
					throw new ErrorExceptionRollback((String) response.get(MESSAGE));
				}
				
				// Stamps the credit as a PPD invoice using the receiver's CFDI use, which
				// authorize required to be set. A stamping failure also throws and rolls back,
				// with the stamping service's message prefixed.
				credit.setcUseCfdi(credit.getReceiver().getUseCfdi());
				Map<String, Object> result = stampController.stampThirdPatieInvoice(credit, InvoiceType.PPD, true, OriginOperation.WEB);
				Boolean isSuccess = (Boolean) result.get("isSuccess");
				String msg = (String) result.get("msg");
				if (!isSuccess) {
					throw new ErrorExceptionRollback("FactureApp msg: " + msg);
				}

				// On success the returned map is the one from createCreditOnCloud with isValid set
				// true, so it also carries any other keys that call put in.
				response.put(IS_VALID, TRUE);
				return response;
			}else{
				// Non-internal orders are reported as dispatched with no stock, status or document
				// change.
				LOGGER.info("In here will be dispatch the sale products");
				response.put(IS_VALID, TRUE);
				return response;
			}
		} catch (NonExistingWarehouse e) {
			LOGGER.error(e.getMessage());
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No hay existencias");
			return response;
		}
	}

	/**
	 * Computes, per line, how many product units the warehouse can still cover once all lines'
	 * demands are taken out, and stores it on the line. Returns false if any line ends negative.
	 * Two passes are used: the first subtracts every line's demand from shared supply balances,
	 * and the second converts the final balances into product units.
	 */
	@Override
	public boolean getItemsAvailabity(SaleOrder saleOrder, Warehouse warehouse) throws NonExistingWarehouse {
		// Per supply: warehouse availability minus each line's demand so far. It is shared across
		// lines, so two products that use the same supply draw on one pool.
		Map<UUID, BigDecimal> availability = new HashMap<UUID, BigDecimal>();
		// Per line, the factor of each of its supplies. The second pass uses it to turn a
		// remaining supply balance into product units.
		Map<UUID, Map<UUID, BigDecimal>> relation = new HashMap<UUID, Map<UUID, BigDecimal>>();

		for (OperationItem operationItem : saleOrder.getItems()) {
			List<KitComplexItemDTO> itemDTO = presentationService.findSuppliesOfAnyKindOfProduct(operationItem.getPresentation());
			Map<UUID, BigDecimal> supplys = new HashMap<UUID, BigDecimal>();
			for(KitComplexItemDTO kitComplexItemDTO : itemDTO) {
				UUID item = UUID.fromString(kitComplexItemDTO.getItemUuid());
				// The amount deducted is the sent quantity times the supply factor per
				// product unit, e.g. sent 5, factor 3 gives 15 supply units.
				BigDecimal realQuantity = operationItem.getSentQuantity().multiply(kitComplexItemDTO.getQuantity());

				BigDecimal available;
				if (availability.containsKey(item)) {
					available = availability.get(item);
				} else {
					// Warehouse availability is fetched once per supply; later lines reuse the
					// running balance.
					available = batchService.getAvailability(item, warehouse.getUuid());
				}

				availability.put(item, available.subtract(realQuantity));
				supplys.put(item, kitComplexItemDTO.getQuantity());
			}
			relation.put(operationItem.getUuid(), supplys);
		}

		boolean isAvailable = true;
		for (OperationItem operationItem : saleOrder.getItems()) {
			Map<UUID, BigDecimal> supplys = relation.get(operationItem.getUuid());
			// The minimum starts at 10000000, so a supply balance at or above that never sets the
			// line's availability. Otherwise the line's availability is the lowest final balance
			// among its supplies, divided by that supply's factor at scale 3 with HALF_EVEN.
			BigDecimal min = BigDecimal.valueOf(10000000);
			for(Map.Entry<UUID, BigDecimal> entry : supplys.entrySet()){
				UUID supply = entry.getKey();
				BigDecimal quantity = entry.getValue();
				BigDecimal available = availability.get(supply);
				if(min.compareTo(available) > 0){
					min = available;
					operationItem.setAvailability(min.divide(quantity,3, RoundingMode.HALF_EVEN));
					// Any negative result marks the order unavailable. For example, a supply with
					// 20 free, needed as 5×3 by one line and 2×4 by another, ends at -3. That
					// gives -1.000 and -0.750, and the method returns false. Each line sees the
					// final balance, not the balance at the time it was counted.
					if(BigDecimal.ZERO.compareTo(operationItem.getAvailability()) > 0){
						isAvailable = false;
					}
				}
			}
		}
		return isAvailable;
	}

	@Override
	public SaleOrder save(SaleOrder saleOrder) {
		return this.saleOrderRepository.save(saleOrder);
	}

	/**
	 * Builds a sale order for the provider enterprise from another enterprise's buy order. Each
	 * buy line is matched by its provider key in the provider's catalog. A matched line copies the
	 * requested quantity with quantity zero and keeps copyOf pointing at the buy line, which
	 * dispath later uses to write shipped figures back.
	 */
	@Override
	public Map<String, Object> createFromBuyOrder(BuyOrder body, OriginOperation origin) throws ErrorExceptionRollback {
		Map<String, Object> response = new HashMap<>();

		SaleOrder saleOrder = new SaleOrder();
		saleOrder.setUuid(UUID.randomUUID());

		saleOrder.setDescription(body.getDescription());

		// The receiver is the buyer enterprise's client record at the provider. Without it this
		// method throws instead of returning a refusal map.
		Client client = clientService.getClientEnterprise(body.getEnterprise().getUuid(), body.getEnterpriseProvider());
		if (client == null) {
			throw new ErrorExceptionRollback("No fue posible localizar el cliente para la orden de venta.");
		}
		saleOrder.setEnterprise(body.getEnterpriseProvider());
		saleOrder.setReceiver(client);
		// The issuer is the provider's default issuer client.
		Client issuer = clientService.findDefaultIssuer(body.getEnterpriseProvider());
		saleOrder.setIssuer(issuer);
		saleOrder.setStatus(OperationStatus.CREATE);
		saleOrder.setOrigin(OriginOperation.WEB);
		saleOrder.setParentOperation(body);
		// Marked internal, which turns on the reservation, stock and parent buy order handling in
		// the other methods.
		saleOrder.setIsInternal(TRUE);
		saleOrder.setBuyType(body.getBuyType());
		saleOrder.setOwner(body.getOwner());
		saleOrder.setVarCar256_1(body.getVarCar256_1());

		Place place = placeService.getHeadQuarter(saleOrder.getEnterprise());
		// Returns before anything is saved. The map carries isValid false together with the
		// message.
		if (place == null) {
			response.put("isValid", false);
			response.put("message", String.format("No se encontró sucursal de empresa %s ", body.getEnterpriseProvider().getName()));
			return response;
		}
		saleOrder.setPlace(place);

		// Sequence counts only matched lines, so the numbers stay contiguous. With three buy lines
		// where the second is not found, the sale lines get 0 and 1.
		Integer sequence = 0;
		for (OperationItem buyItem : body.getItems()) {
			OperationItem item = new OperationItem();
			item.setUuid(UUID.randomUUID());

			Presentation presentation = presentationService.getPresentationByClaveAndEnterprise(buyItem.getPresentation().getProviderkey(), saleOrder.getEnterprise());
			// An unmatched buy line is skipped, and a note naming its provider key is written to
			// varCar128 on the buy line object passed in.
			if (presentation != null) {
				item.setPresentation(presentation);
				item.setDescription(presentation.getItem().getDescription());

				item.setRequestedQuantity(buyItem.getRequestedQuantity());
				item.setQuantity(BigDecimal.ZERO);
				item.setWaySale(WaySaleItem.SUPPLY);
				item.setPrice(TRUE);
				item.setSequence(sequence++);
				item.setCopyOf(buyItem.getUuid());
				saleOrder.simpleAddItem(item);
			} else
				buyItem.setVarCar128(String.format("El producto con clave %s, no fue localizado en el cátalogo del proveedor", buyItem.getPresentation().getProviderkey()));
		}

		// The folio is consumed from the headquarters place only after all lines are built. A
		// success map carries only isValid.
		saleOrder.setFolio(folioService.consumeFolio(saleOrder.getPlace(), TypeFolio.SALE_ORDER));
		this.save(saleOrder);
		response.put("isValid", true);
		return response;
	}

	/**
	 * Moves a reserved order to AUTHORIZED after checking that the client can be invoiced and that
	 * its credit covers the total. The checks return at the first failure.
	 */
	@Override
	@Transactional
	public Map<String, Object> authorize(UUID uuid, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<>();
		SaleOrder saleOrder = getToUpdateByUuidAndEnterprise(uuid, enterprise);

		// AUTHORIZED, CANCEL, CANCEL_REQUEST, CREATE, IN_TRANSIT and RECEIVED are refused, so
		// PROCESSING goes on.
		if(saleOrder.getStatus().equals(OperationStatus.AUTHORIZED)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya está autorizada");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CANCEL)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya se encuentra cancelada");
			return response;
		}
		if(saleOrder.getStatus().equals(OperationStatus.CANCEL_REQUEST)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra en proceso de cancelación.");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CREATE)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta aún no ha apartado productos");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya se encuentra en transito");
			return response;
		}
		if(saleOrder.getStatus().equals(OperationStatus.RECEIVED)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya se encuentra recibida");
			return response;
		}

		// The receiver must have a CFDI use, a credit account and a tax payer code. dispath later
		// copies the tax payer code and CFDI use into the credit it stamps.
		ThirdPartie client = saleOrder.getReceiver();
		if(client.getUseCfdi() == null){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("El cliente %s. No tiene configura el uso de CFDI que usuará el sistema de facturación.", client.getName()));
			return response;
		}

		CreditAccount creditAccount = creditAccountService.getcreditAccountForClient(client, enterprise);
		if (creditAccount == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró ninguna cuenta de crédito para un cliente con el nombre: %s.", client.getName()));
			return response;
		}

		if(client.getTaxPayerCode() == null){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("El cliente %s, No tiene información de facturación en el sistema (RFC). Esta información es necesario para la factura", client.getName()));
			return response;
		}

		// Remaining credit is the account amount minus the amount used. For example, amount 1000
		// with 700 used leaves 300: a total of 350 is refused, while a total of exactly 300
		// passes, because only a smaller balance fails.
		BigDecimal remainingAmount = creditAccount.getAmount().subtract(creditAccount.getAmountUsed());
		if (remainingAmount.compareTo(saleOrder.getTotal()) < 0) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("El cliente %s, No cuenta con saldo suficiente!", client.getName()));
			return response;
		}

		// At least one line must have reserved a positive quantity. An order whose lines are all
		// zero, which validation allows, is refused here.
		if (saleOrder.getItems().stream().noneMatch(opItem -> opItem.getSentQuantity().compareTo(BigDecimal.ZERO) > 0)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta debe al menos haber apartado 1 insumo");
			return response;
		}

		saleOrder.setStatus(OperationStatus.AUTHORIZED);
		saleOrder = this.save(saleOrder);
		messageCreatorService.createBackendMessage(saleOrder, MessageAction.AUTHORIZED_SALE_ORDER);

		// The parent buy order follows to AUTHORIZED only from PROCESSING.
		if(Boolean.TRUE.equals(saleOrder.getIsInternal())){
			BuyOrder buyOrder = buyOrderService.getForUpdateByUuidAndEnterprise(saleOrder.getParentOperation().getUuid(), saleOrder.getParentOperation().getEnterprise());
			if(buyOrder.getStatus().equals(OperationStatus.PROCESSING)) {
				buyOrder.setStatus(saleOrder.getStatus());
				buyOrderService.save(buyOrder);
				messageCreatorService.createBackendMessage(buyOrder, MessageAction.BUY_ORDER_AUTHORIZED);
			}
		}

		response.put("isValid", true);
		return response;
	}

	/**
	 * Returns an authorized order to PROCESSING. Reservations, warehouse and quantities are left
	 * as they are, so a later re-reservation releases them before reserving again.
	 */
	@Override
	@Transactional
	public Map<String, Object> unauthorize(UUID uuid, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<>();
		SaleOrder saleOrder = this.getToUpdateByUuidAndEnterprise(uuid, enterprise);

		// PROCESSING, CANCEL, CANCEL_REQUEST, CREATE, IN_TRANSIT and RECEIVED are refused in turn,
		// leaving AUTHORIZED and any status not tested here.
		if(saleOrder.getStatus().equals(OperationStatus.PROCESSING)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta no está en estado de autorizada");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CANCEL)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya se encuentra cancelada");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CANCEL_REQUEST)){
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra en proceso de cancelación.");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.CREATE)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta aún no ha apartado productos");
			return response;
		}

		if(saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya se encuentra en transito");
			return response;
		}
		
		if(saleOrder.getStatus().equals(OperationStatus.RECEIVED)){
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya se encuentra recibida");
			return response;
		}

		saleOrder.setStatus(OperationStatus.PROCESSING);
		saleOrder = this.save(saleOrder);
		messageCreatorService.createBackendMessage(saleOrder, MessageAction.PROCESSING_SALE_ORDER);

		// The parent buy order goes back to PROCESSING only if it is AUTHORIZED.
		if(Boolean.TRUE.equals(saleOrder.getIsInternal())){
			BuyOrder buyOrder = buyOrderService.getForUpdateByUuidAndEnterprise(saleOrder.getParentOperation().getUuid(), saleOrder.getParentOperation().getEnterprise());
			if(buyOrder.getStatus().equals(OperationStatus.AUTHORIZED)) {
				buyOrder.setStatus(saleOrder.getStatus());
				buyOrderService.save(buyOrder);
				messageCreatorService.createBackendMessage(buyOrder, MessageAction.BUY_ORDER_PROCESSING);
			}
		}

		response.put("isValid", true);
		return response;
	}

	/**
	 * Cancels the sale order directly, without the request and answer flow, and leaves the parent
	 * buy order unchanged. CANCEL_REQUEST is not refused, so an order awaiting an answer can also
	 * be cancelled here.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> cancel(UUID uuid, Enterprise enterprise, String cancelNote) throws ErrorExceptionRollback {
		Map<String, Object> response = new HashMap<>();
		SaleOrder saleOrder = this.getToUpdateByUuidAndEnterprise(uuid, enterprise);

		if (saleOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya está cancelada");
			return response;
		}

		if (saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)) {
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya está en transito");
			return response;
		}

		if (saleOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya está en recibida");
			return response;
		}

		// Reservations exist only from PROCESSING or AUTHORIZED. For internal orders each supply's
		// reservation is released and its totalQty is lowered by the same amount, whereas
		// re-reservation and dispatch lower only the reservation.
		Warehouse warehouse = saleOrder.getWarehouse();
		if(saleOrder.getStatus().equals(OperationStatus.PROCESSING) ||
				saleOrder.getStatus().equals(OperationStatus.AUTHORIZED)){

			if(saleOrder.getIsInternal()) {
				for (OperationItem opItem : saleOrder.getItems()) {
					List<KitComplexItemDTO> itemDTO = presentationService.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());
					for(KitComplexItemDTO kitComplexItemDTO : itemDTO){
						UUID item = UUID.fromString(kitComplexItemDTO.getItemUuid());
						BigDecimal realQuantity = opItem.getSentQuantity().multiply(kitComplexItemDTO.getQuantity());
						ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item, warehouse.getUuid());
						reservedItem.subtractReservedItem(realQuantity);
						reservedItem.setTotalQty(reservedItem.getTotalQty().subtract(realQuantity));
						reservedItem = reservedItemService.update(reservedItem);
						messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
					}
				}
			}else{
				LOGGER.info("On this section will remove item from reservedItem");
			}
		}

		saleOrder.setCancelNotes(cancelNote);
		saleOrder.setStatus(OperationStatus.CANCEL);
		saleOrder = this.save(saleOrder);
		// The status is read back from the saved entity, and anything other than CANCEL throws so
		// the transaction rolls back.
		if (saleOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put(IS_VALID, true);
			return response;
		}else{
			throw new ErrorExceptionRollback("No se pudo cancelar la orden de venta");
		}
	}

	/**
	 * Asks for cancellation of a sale order that has a parent buy order. The sale order moves to
	 * CANCEL_REQUEST, which validateToSeclude, dispath, authorize and unauthorize all refuse. The
	 * buy order gets request type CANCEL and the note as its request message.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> cancelRequest(UUID uuid, Enterprise enterprise, String cancelNote) throws ErrorExceptionRollback {
		Map<String, Object> response = new HashMap<>();
		SaleOrder saleOrder = this.getToUpdateByUuidAndEnterprise(uuid, enterprise);

		if (saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta ya se encuentra en camino.");
			return response;
		}
		if (saleOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta ya fue recibida");
			return response;
		}
		if (saleOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya está cancelada");
			return response;
		}

		// The parent buy order must still be at a status that can be cancelled. CREATE, RECEIVED,
		// PAID, CANCEL and IN_TRANSIT are refused, so SENT, PROCESSING or AUTHORIZED go on.
		BuyOrder buyOrder = buyOrderService.getForUpdateByUuidAndEnterprise(saleOrder.getParentOperation().getUuid(), saleOrder.getParentOperation().getEnterprise());
		if (buyOrder.getStatus().equals(OperationStatus.CREATE)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra creada. Este proceso no aplica");
			return response;
		}

		if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra recibida. Este proceso no aplica");
			return response;
		}

		if (buyOrder.getStatus().equals(OperationStatus.PAID)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra pagada. Este proceso no aplica");
			return response;
		}

		if (buyOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra ya ha sido cancelada");
			return response;
		}

		if (buyOrder.getStatus().equals(OperationStatus.IN_TRANSIT)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra ya se encuentra en camino.");
			return response;
		}

		saleOrder.setStatus(OperationStatus.CANCEL_REQUEST);
		saleOrder = saleOrderRepository.save(saleOrder);
		messageCreatorService.createBackendMessage(saleOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

		buyOrder.setRequestType(OperationRequestType.CANCEL);
		buyOrder.setRequestMessage(cancelNote);
		buyOrder = buyOrderRepository.save(buyOrder);
		messageCreatorService.createBackendMessage(buyOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

		response.put(IS_VALID, TRUE);
		return response;
	}

	/**
	 * Answers a cancellation request. The gate is the parent buy order's status: it must be
	 * CANCEL_REQUEST, whatever the sale order's own status is apart from the three refused above.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> responseCancelRequest(UUID uuid, Enterprise enterprise, boolean cancel) throws ErrorExceptionRollback {
		Map<String, Object> response = new HashMap<>();
		SaleOrder saleOrder = getToUpdateByUuidAndEnterprise(uuid, enterprise);

		if (saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta ya se encuentra en camino.");
			return response;
		}
		if (saleOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta ya fue recibida");
			return response;
		}
		if (saleOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put(IS_VALID, false);
			response.put(MESSAGE, "La orden de venta ya está cancelada");
			return response;
		}

		BuyOrder buyOrder = buyOrderService.getForUpdateByUuidAndEnterprise(saleOrder.getParentOperation().getUuid(), saleOrder.getParentOperation().getEnterprise());
		if (!buyOrder.getStatus().equals(OperationStatus.CANCEL_REQUEST)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La compra se encuentra en un estado diferente a \"SOLICITUD DE CANCELACIÓN\"");
			return response;
		}

		// cancelBuyOrder must run first. It copies the sale order's request message into the buy
		// order's cancel notes, and cancelSaleOrder then clears that message.
		if(cancel){
			cancelBuyOrder(buyOrder, saleOrder);
			cancelSaleOrder(saleOrder);
			response.put(MESSAGE, "La solicitud de cancelación fue aceptada.");
		}else{
			// On refusal, the sale order's request fields are cleared and the buy order takes the
			// sale order's current status. For example, a sale order at AUTHORIZED puts the buy
			// order back to AUTHORIZED.
			saleOrder.setRequestType(null);
			saleOrder.setRequestMessage(null);
			saleOrder = saleOrderRepository.save(saleOrder);
			messageCreatorService.createBackendMessage(saleOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

			buyOrder.setStatus(saleOrder.getStatus());
			buyOrder = buyOrderRepository.save(buyOrder);
			messageCreatorService.createBackendMessage(buyOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);
			response.put(MESSAGE, "Cancelación de solicitud correcta.");
		}

		response.put(IS_VALID, TRUE);
		return response;
	}

	/**
	 * Sets the parent buy order to CANCEL, with the sale order's pending request message as its
	 * notes, and saves it through the repository.
	 */
	private void cancelBuyOrder(BuyOrder buyOrder, SaleOrder saleOrder) {
		buyOrder.setStatus(OperationStatus.CANCEL);
		buyOrder.setCancelNotes(saleOrder.getRequestMessage());
		buyOrder = buyOrderRepository.save(buyOrder);
		messageCreatorService.createBackendMessage(buyOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);
	}

	/**
	 * When the sale order is PROCESSING or AUTHORIZED, releases its reservations, lowering both
	 * the reservation and totalQty for each supply of each line; unlike cancel, the isInternal
	 * flag is not checked. Then the order becomes CANCEL, and the request message moves into the
	 * cancel notes.
	 */
	private void cancelSaleOrder(SaleOrder saleOrder) {
		Warehouse warehouse = saleOrder.getWarehouse();
		if (saleOrder.getStatus().equals(OperationStatus.PROCESSING) ||
				saleOrder.getStatus().equals(OperationStatus.AUTHORIZED)) {
			for (OperationItem opItem : saleOrder.getItems()) {
				List<KitComplexItemDTO> itemDTO = presentationService.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());

				for (KitComplexItemDTO kitComplexItemDTO : itemDTO) {
					UUID item = UUID.fromString(kitComplexItemDTO.getItemUuid());
					BigDecimal realQuantity = opItem.getSentQuantity().multiply(kitComplexItemDTO.getQuantity());

					// SUBTRACT UPDATE THE RESERVED_ITEM
					ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item, warehouse.getUuid());
					reservedItem.subtractReservedItem(realQuantity);
					reservedItem.setTotalQty(reservedItem.getTotalQty().subtract(realQuantity));
					reservedItem = reservedItemService.update(reservedItem);
					messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM, warehouse);
				}
			}
		}

		saleOrder.setStatus(OperationStatus.CANCEL);
		saleOrder.setCancelNotes(saleOrder.getRequestMessage());
		saleOrder.setRequestMessage(null);
		saleOrder.setRequestType(null);
		saleOrder = saleOrderRepository.save(saleOrder);
		messageCreatorService.createBackendMessage(saleOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);
	}

	/**
	 * Finds the sale order whose parent is the given buy order. The items join yields one row per
	 * line, so the result is limited to one row for uniqueResult, which returns null when no sale
	 * order has that parent.
	 */
	@Override
	public SaleOrder getByBuyOrder(UUID buyOrderUuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(SaleOrder.class);
		criteria.createAlias("parentOperation", "parent", JoinType.LEFT_OUTER_JOIN)
				.createAlias("items", "items", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("parent.uuid", buyOrderUuid)).setMaxResults(1);
		return (SaleOrder) criteria.uniqueResult();
	}


}
