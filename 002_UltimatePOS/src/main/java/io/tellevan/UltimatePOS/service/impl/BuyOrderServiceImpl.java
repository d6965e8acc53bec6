/*
 * Manages purchase orders across their life: creating them (normal or paid in advance), sending
 * them, receiving goods into stock through a child ReceiveOrder, editing prices after reception,
 * cancelling them, and listing them with paging and filter facets. Most public methods return a
 * map with "isValid" and "message" keys, and they return early, before any write, when a check
 * fails. Methods that change an order first read it through getForUpdateByUuidAndEnterprise and
 * run inside a transaction, so the order's status field acts as the state that each step checks
 * and advances. Internal purchases are mirrored by a SaleOrder that saleOrderService finds by the
 * buy order's UUID; send creates it, receiveBuyOrder updates it, and the cancel-request pair
 * negotiates its cancellation. The forwarding methods turn stored orders and their related
 * operations into backend messages through messageCreatorService.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.BuyType;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ReceiveOrder;
import io.tellevan.UltimatePOS.domain.ReceptionPriceType;
import io.tellevan.UltimatePOS.domain.SaleOrder;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;
import io.tellevan.UltimatePOS.domain.enumeration.OperationRequestType;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.BuyOrderRepository;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.service.AverageCostService;
import io.tellevan.UltimatePOS.service.BuyOrderService;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.ExpensesClassificationService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PaymentMethodService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.ProviderService;
import io.tellevan.UltimatePOS.service.SaleOrderService;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.service.BatchMovementDetailService;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PessimisticLockException;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class BuyOrderServiceImpl extends BaseServiceImpl implements BuyOrderService {

	private static Logger LOGGER = LoggerFactory.getLogger(BuyOrderServiceImpl.class.getName());

	/**
	 * Response-map keys. Item and cost validators called here return maps that also use "isValid"
	 * but put their text under "error", so callers copy "error" into MESSAGE.
	 */
	private static final String IS_VALID = "isValid";
	private static final String MESSAGE = "message";

	/**
	 * Comparisons are written as TRUE.equals(x) or FALSE.equals(x), so a null Boolean from an
	 * entity counts as neither value instead of failing on unboxing.
	 */
	private static final Boolean TRUE = Boolean.TRUE;
	private static final Boolean FALSE = Boolean.FALSE;

	/**
	 * Direct JPA repository. Some saves go through it and others through operationService.save,
	 * which is typed to the Operation hierarchy and is also used for payments, receive orders and
	 * sale orders.
	 */
	private BuyOrderRepository buyOrderRepository;

	/**
	 * Unwrapped to a Hibernate Session for the Criteria queries in the listing and forwarding
	 * methods.
	 */
	private EntityManager entityManager;
	private BatchMovementDetailService batchMovementDetailService;
	private BatchService batchService;
	private ClientService clientService;
	private EnterpriseService enterpriseService;
	private FolioService folioService;
	private MyUserDetailsService myUserDetailsService;
	private OperationItemService operationItemService;
	private OperationService operationService;
	private PlaceService placeService;
	private PresentationService presentationService;
	private ProviderService providerService;
	private WarehouseService warehouseService;
	private PaymentMethodService paymentMethodService;
	private ExpensesClassificationService expensesClassificationService;
	private SaleOrderService saleOrderService;
	private ConfigService configService;
	private AverageCostService averageCostService;
	private ReservedItemService reservedItemService;
	private MessageCreatorService messageCreatorService;

	/**
	 * Setter injection. Each setter only stores the bean, so a field stays null until Spring calls
	 * its setter.
	 */
	@Autowired
	public void setReservedItemService(ReservedItemService reservedItemService) {
		this.reservedItemService = reservedItemService;
	}

	@Autowired
	public void setAverageCostService(AverageCostService averageCostService) {
		this.averageCostService = averageCostService;
	}

	@Autowired
	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}

	@Autowired
	public void setBuyOrderRepository(BuyOrderRepository buyOrderRepository) {
		this.buyOrderRepository = buyOrderRepository;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setBatchMovementDetailService(BatchMovementDetailService batchMovementDetailService) {
		this.batchMovementDetailService = batchMovementDetailService;
	}

	@Autowired
	public void setBatchService(BatchService batchService) {
		this.batchService = batchService;
	}

	@Autowired
	public void setClientService(ClientService clientService) {
		this.clientService = clientService;
	}

	@Override
	@Autowired
	public void setEnterpriseService(EnterpriseService enterpriseService) {
		this.enterpriseService = enterpriseService;
	}

	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}

	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	@Autowired
	public void setMyUserDetailsService(MyUserDetailsService myUserDetailsService) {
		this.myUserDetailsService = myUserDetailsService;
	}

	@Autowired
	public void setOperationItemService(OperationItemService operationItemService) {
		this.operationItemService = operationItemService;
	}

	@Autowired
	public void setOperationService(OperationService operationService) {
		this.operationService = operationService;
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
	public void setProviderService(ProviderService providerService) {
		this.providerService = providerService;
	}

	@Autowired
	public void setWarehouseService(WarehouseService warehouseService) {
		this.warehouseService = warehouseService;
	}

	@Autowired
	public void setExpensesClassificationService(ExpensesClassificationService expensesClassificationService) {
		this.expensesClassificationService = expensesClassificationService;
	}

	@Autowired
	public void setPaymentMethodService(PaymentMethodService paymentMethodService) {
		this.paymentMethodService = paymentMethodService;
	}

	@Autowired
	public void setSaleOrderService(SaleOrderService saleOrderService) {
		this.saleOrderService = saleOrderService;
	}

	/**
	 * Variant used by every method that changes an order. receiveBuyOrder treats a
	 * PessimisticLockException during its work as "order busy" rather than as a server error.
	 */
	@Override
	public BuyOrder getForUpdateByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
		return buyOrderRepository.getForUpdateByUuidAndEnterprise(uuid, enterprise);
	}

	/**
	 * Non-locking variant, used only by the two creation methods to reject a client-supplied UUID
	 * that already exists.
	 */
	@Override
	public BuyOrder getForReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
		return buyOrderRepository.getForReadByUuidAndEnterprise(uuid, enterprise);
	}

	/**
	 * rollbackFor is needed because ErrorExceptionRollback is a checked exception, and by default
	 * Spring only rolls back for unchecked ones. Without it, a failure thrown below would still
	 * commit the partial reception.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> receiveBuyOrder(BuyOrder body, Enterprise enterprise, Boolean taxIncluded, ReceptionPriceType receptionPriceType, OriginOperation originOperation) throws ErrorExceptionRollback {
		
		// Every early return below happens before any entity is modified, so a rejected request
		// leaves the order untouched.
		Map<String, Object> response = new HashMap<>();
		try {
			// VALIDAR ID
			BuyOrder buyOrder = this.getForUpdateByUuidAndEnterprise(body.getUuid(), enterprise);

			// Unknown UUID, or a UUID that belongs to another enterprise, yields a failure map
			// instead of an exception.
			if(buyOrder == null) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "No hay compra con el Id especificado.");

				return response;
			}

			if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "La orden de compra ya ha sido recibida");

				return response;
			}

			// Only statuses outside this list, and not RECEIVED, can be received; an order that is
			// still CREATE must be sent first.
			if (buyOrder.getStatus().equals(OperationStatus.CREATE) || buyOrder.getStatus().equals(OperationStatus.PAID)
					|| buyOrder.getStatus().equals(OperationStatus.CANCEL)
					|| buyOrder.getStatus().equals(OperationStatus.CANCEL_REQUEST)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "La orden de compra no puede ser recibida");

				return response;
			}

			// Chooses the status the item validator checks against: SENT for ordinary orders and
			// IN_TRANSIT for internal ones, whose goods arrive through the provider enterprise's
			// sale order.
			OperationStatus status = OperationStatus.SENT;
			if (TRUE.equals(buyOrder.getIsInternal())) {
				status = OperationStatus.IN_TRANSIT;
			}
			Map<String, Object> itemsValidation = operationItemService.validateItems(body.getItems(), status,
					enterprise);

			if (!(Boolean) itemsValidation.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, itemsValidation.get("error"));

				return response;
			}

			// Checks the prices in the request body; the costs received here become the order's
			// new prices further down.
			Map<String, Object> costValidation = operationItemService.validateCost(body.getItems());
			if (!(Boolean) costValidation.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, costValidation.get("error"));

				return response;
			}

			// Validate provider data to complete if is payment reception
			Provider provider = providerService.get(buyOrder.getReceiver().getUuid().toString(), enterprise)
					.orElse(null);

			// A provider that does not accept payments gets an automatic payment below. That
			// payment needs the provider's payment method, and its expenses classification
			// supplies the order's chargeType, so both must be configured before anything is
			// written.
			if (!provider.getIsPaymentReceiver()) {
				if (provider.getPaymentMethod() == null) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, "El proveedor no tiene configurado un método de pago");

					return response;
				} else if (provider.getExpensesClassification() == null) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, "El proveedor no tiene configurado un tipo de gasto");

					return response;
				}
			}

			// CREATE ORDER RECEIVE 
			Place _place = this.placeService.getCurrentPlace(enterprise);
			// The warehouse comes from the request body, not from the stored order, and is written
			// onto both the receive order and the buy order.
			Warehouse warehouse = warehouseService.get(body.getWarehouse().getUuid().toString()).orElse(null);

			// Child document for this reception. It holds only the quantities received now, and
			// its totals replace the buy order's totals below.
			ReceiveOrder receiveOrder = new ReceiveOrder();
			receiveOrder.setParentOperation(buyOrder);
			receiveOrder.setReceiver(buyOrder.getReceiver());
			receiveOrder.setReceptionPriceType(receptionPriceType);
			// Consuming a folio inside the transaction means a later rollback also discards this
			// folio consumption.
			receiveOrder.setFolio(folioService.consumeFolio(_place, TypeFolio.RECEIVEORDER));
			receiveOrder.setWarehouse(warehouse);

			// Stamps the buy order with the reception time in varDateTime1.
			buyOrder.setVarDateTime1(LocalDateTime.now());
			buyOrder.setWarehouse(warehouse);

			// Collects the catalogue item UUID of each received line, later passed to
			// adjustNegativeBatch so only the affected items are rebalanced.
			List<UUID> items = new ArrayList<>();
			// For each line in the body: build a priced receive line from the body's
			// quantityReceived and itemPrice, then copy the computed prices back onto the stored
			// buy line with the same UUID.
			for (OperationItem opItem : body.getItems()) {
				OperationItem rOItem = new OperationItem();

				Presentation _presentation = presentationService.get(opItem.getPresentation().getUuid().toString())
						.orElse(null);
				rOItem.setPresentation(_presentation);
				rOItem.setDescription(_presentation.getItem().getDescription());
				items.add(_presentation.getItem().getUuid());

				// Quantity and quantityReceived are both the received amount, so the receive
				// order's totals reflect what arrived, not what was ordered.
				rOItem.setQuantity(opItem.getQuantityReceived());
				rOItem.setQuantityReceived(opItem.getQuantityReceived());
				rOItem.setItemPrice(opItem.getItemPrice());

				rOItem.setOperation(receiveOrder);
				// Taxes and amounts are computed only after itemPrice is set; taxIncluded is
				// passed through to tell the calculation how to read itemPrice.
				rOItem.calculateTaxesOverOperationItemBuy(taxIncluded);

				rOItem.setPrice(TRUE);

				receiveOrder.getItems().add(rOItem);

				// UPDATE PURCHASE ORDER ITEMS
				OperationItem _buyOpItem = operationItemService.getItem(opItem.getUuid().toString());
				BigDecimal received = opItem.getQuantityReceived();
				// Remaining quantity is reduced by this reception. For example, 10 remaining and 4
				// received leaves 6. quantityReceived on the buy line stores only this reception's
				// amount, not a running total.
				BigDecimal remaining = (_buyOpItem.getRemainingQuantity().subtract(received));

				_buyOpItem.setQuantityReceived(received);
				_buyOpItem.setRemainingQuantity(remaining);
				// Copying amounts, bases, tax amounts and rates makes the buy line carry the cost
				// actually received, which later listings and payments read.
				_buyOpItem.setAmount(rOItem.getAmount());
				_buyOpItem.setPriceBase(rOItem.getPriceBase());
				_buyOpItem.setUnitPrice(rOItem.getUnitPrice());
				_buyOpItem.setItemPrice(rOItem.getItemPrice());
				_buyOpItem.setIvaGenerated(rOItem.getIvaGenerated());
				_buyOpItem.setIepsGenerated(rOItem.getIepsGenerated());
				_buyOpItem.setTaxrateIeps(rOItem.getTaxrateIeps());
				_buyOpItem.setTaxrateIva(rOItem.getTaxrateIva());
			}

			receiveOrder.calculateTotales();
			// Si el total del recibo es menor al centavo, completa al compra
			if (receiveOrder.getTotal().setScale(2, BigDecimal.ROUND_HALF_EVEN)
					.compareTo(new BigDecimal(0.01).setScale(2, BigDecimal.ROUND_HALF_EVEN)) == -1) {

				// Both sides are rounded to 2 decimals with half-even rounding, so the
				// double-built 0.01 becomes exactly 0.01. A total of 0.004 rounds to 0.00, which
				// is below 0.01, so a zero-cost reception closes the order as completed and paid
				// with no payment.
				buyOrder.setStatus(OperationStatus.COMPLETED);
				buyOrder.setIsPaid(Boolean.TRUE);
				buyOrder.setDatePaid(LocalDateTime.now());
			}

			// The buy order's monetary totals are overwritten by the receive order's totals, so
			// after reception they describe the received goods.
			receiveOrder.setStatus(OperationStatus.RECEIVED);
			buyOrder.setSubTotal(receiveOrder.getSubTotal());
			buyOrder.setTotal(receiveOrder.getTotal());
			buyOrder.setDiscount(receiveOrder.getDiscount());
			buyOrder.setTotalIeps(receiveOrder.getTotalIeps());
			buyOrder.setTotalIva(receiveOrder.getTotalIva());
			
			// Providers that accept payments leave the order open for later payment: RECEIVED
			// while unpaid, COMPLETED if already paid (which includes the sub-cent case above).
			if (provider.getIsPaymentReceiver()) {
				if (buyOrder.getIsPaid()) {
					buyOrder.setStatus(OperationStatus.COMPLETED);
				} else {
					buyOrder.setStatus(OperationStatus.RECEIVED);
				}

				buyOrder.setIsSymbolicPayment(FALSE);
			} else {
				// Providers that do not accept payments are settled at once: an unpaid order gets
				// one payment for its full total, in the provider's configured method, and the
				// order is closed. chargeType always takes the expenses classification's name.
				ExpensesClassification expensesClassification = expensesClassificationService
						.get(provider.getExpensesClassification().getUuid().toString(), enterprise).orElse(null);
				if (!TRUE.equals(buyOrder.getIsPaid())) {

					PaymentMethod paymentMethod = paymentMethodService
							.get(provider.getPaymentMethod().getUuid().toString()).orElse(null);

					PaymentMethodsDescription paymentMethodDescription = new PaymentMethodsDescription();
					paymentMethodDescription.setUuid(UUID.randomUUID());
					// The single payment line covers buyOrder.getTotal(), which already holds the
					// received total copied above.
					paymentMethodDescription.setAmount(buyOrder.getTotal());
					paymentMethodDescription.setPaymentMethod(paymentMethod);

					Set<PaymentMethodsDescription> paymentMethodsDescriptions = new HashSet<>();
					paymentMethodsDescriptions.add(paymentMethodDescription);

					// newPayment builds the payment from the given method lines. The cast assumes
					// it returns a CreditSalePayment.
					CreditSalePayment payment = (CreditSalePayment) buyOrder.newPayment(paymentMethodsDescriptions);
					payment.setUuid(UUID.randomUUID());
					Audit audit = new Audit();
					audit.setCreatedOn(LocalDateTime.now());
					payment.setAudit(audit);
					payment.setParentOperation(buyOrder);
					// Linking the payment as a related operation is what cloudForwarding later
					// walks when it forwards received or paid orders.
					buyOrder.addRelatedOperation(payment);
					payment = (CreditSalePayment) operationService.save(payment);

					// The message is created from the saved payment, after save has returned it.
					messageCreatorService.createBackendMessage(payment, MessageAction.MAKE_PAYMENT);
					buyOrder.setStatus(OperationStatus.COMPLETED);
					buyOrder.setIsPaid(TRUE);
					buyOrder.setDatePaid(LocalDateTime.now());
				}
				buyOrder.setChargeType(expensesClassification.getName());
				buyOrder.setIsSymbolicPayment(TRUE);
			}

			// The receive order is saved before the buy order. Batch processing below receives the
			// saved buy order instance.
			receiveOrder = (ReceiveOrder) operationService.save(receiveOrder);
			buyOrder = buyOrderRepository.save(buyOrder);

			// Stock batch processing for this order runs only after both documents are saved.
			batchService.processBuyOrderRollback(buyOrder);

			/* Take in account negative balances */
			batchService.adjustNegativeBatch(warehouse, items);

			// Only an internal order that stayed RECEIVED, that is, a payment-receiving provider
			// and still unpaid, pushes received quantities to its mirrored sale order.
			if (buyOrder.getStatus().equals(OperationStatus.RECEIVED) && buyOrder.getIsInternal()) {
				SaleOrder saleOrder = saleOrderService.getByBuyOrder(buyOrder.getUuid());
				if (saleOrder == null) {
					// Thrown inside the try, so the catch below wraps it again. The caller sees
					// the generic server-error message with the exception class name, and the
					// whole reception rolls back.
					throw new ErrorExceptionRollback("No se encontró orden de venta");
				}
				
				for(OperationItem opItem: buyOrder.getItems() ) {
					// Sale lines are matched through copyOf, which holds the UUID of the buy line
					// they were copied from. Buy lines with no match are skipped silently.
					Optional<OperationItem> itemOrder = saleOrder.getItems().stream().filter($->$.getCopyOf().equals(opItem.getUuid())).findFirst();
					if(itemOrder.isPresent()) {
						itemOrder.get().setQuantityReceived(opItem.getQuantityReceived());
					}
				}
				

				saleOrder.setStatus(OperationStatus.RECEIVED);
				saleOrderService.save(saleOrder);
			}
			response.put(MESSAGE, "Compra recibida");
			response.put(IS_VALID, TRUE);

			return response;

		} catch (Exception e) {
			
			// A lock conflict returns a normal "cannot update now" response instead of rolling
			// back through an exception.
			if (e instanceof PessimisticLockException) {
				LOGGER.error(e.getMessage(), e);
				LOGGER.error("The buyOrder is locked");
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "No se puede actualizar la compra en este momento");

				return response;
			}
			// Any other failure is logged and rethrown as ErrorExceptionRollback so rollbackFor
			// undoes every write made above.
			LOGGER.error(e.getMessage(), e);
			throw new ErrorExceptionRollback("Ocurrio un error en el servidor: " + e.getClass().getName());
		}
	}

	@Override
	public Map<String, Object> createBuyItemsOrder(BuyOrder buyOrder, Enterprise enterprise, OriginOperation origin) {
		// Validation runs in a fixed order: order UUID, duplicate check, place, provider,
		// internal-provider billing data, description, items, provider catalogue. Only after all
		// of them pass is a folio consumed and the order saved in status CREATE.
		Map<String, Object> response = new HashMap<>();

		// The UUID is supplied by the client and becomes the order's identity, so it is required
		// and checked for duplicates before anything else.
		if (buyOrder.getUuid() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El UUID de la compra es requerida");

			return response;
		} else {
			// The helper's message is passed through unchanged when the UUID text fails its check.
			Map<String, Object> validateVariable = StringsUtils.validateVariables(buyOrder.getUuid().toString(), true,
					"El UUID de la compra");
			if (!(Boolean) validateVariable.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, (String) validateVariable.get(MESSAGE));

				return response;
			}
		}
		BuyOrder existingBuyOrder = this.getForReadByUuidAndEnterprise(buyOrder.getUuid(), enterprise);
		if(existingBuyOrder != null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("ya existe una orden de compra con el uuid %s", buyOrder.getUuid().toString()));

			return response;
		}

		// SUCURSAL
		if (buyOrder.getPlace() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La sucursal es requerida");

			return response;
		} else if (buyOrder.getPlace().getUuid() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El UUID de la sucursal es requerido");

			return response;
		} else {
			Map<String, Object> validateVariable = StringsUtils.validateVariables(buyOrder.getPlace().getUuid().toString(), true,
					"El UUID de Sucursal");
			if (!(Boolean) validateVariable.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, (String) validateVariable.get(MESSAGE));

				return response;
			}
		}
		// The place is reloaded by UUID, and the loaded entity, not the one in the request, is set
		// on the order at the end.
		Place place = this.placeService.get(buyOrder.getPlace().getUuid().toString()).orElse(null);
		if (place == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró sucursal con el uuid %s", buyOrder.getPlace().getUuid().toString()));

			return response;
		}

		// PROVEEDOR
		if (buyOrder.getReceiver() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El proveedor es requerido");

			return response;
		} else if (buyOrder.getReceiver().getUuid() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El UUID del proveedor es requerido");

			return response;
		} else {
			Map<String, Object> validateVariable = StringsUtils.validateVariables(buyOrder.getReceiver().getUuid().toString(), true,
					"El UUID del proveedor");
			if (!(Boolean) validateVariable.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, (String) validateVariable.get(MESSAGE));

				return response;
			}
		}

		// Provider lookup is scoped to the enterprise, so another enterprise's provider UUID is
		// reported as not found.
		Provider provider = providerService.get(buyOrder.getReceiver().getUuid().toString(), enterprise).orElse(null);
		if (provider == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró proveedor con el UUD %s", buyOrder.getReceiver().getUuid().toString()));

			return response;
		}
		// Validar los datos del cliente si es una empresa interna
		if (TRUE.equals(provider.getIsInternal())) {
			// Valida que se encuntre la empresa
			Enterprise enterpriseProvider = enterpriseService.getEnterpriseProvider(provider);
			// An internal provider must map to an enterprise, and this enterprise must be
			// registered as a client there with a taxpayer code. Otherwise the sale order that
			// send later creates on the provider side would lack billing data.
			if (enterpriseProvider == null) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, String.format("El proveedor %s no esta relacionado a una empresa", provider.getName()));

				return response;
			} else {
				Client client = clientService.getClientEnterprise(enterprise.getUuid(), enterpriseProvider);
				if (client == null) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, "La empresa no esta dada de alta como cliente");

					return response;
				} else {
					if (client.getTaxPayerCode() == null) {
						response.put(IS_VALID, FALSE);
						response.put(MESSAGE, String.format(
								"El cliente %s, No tiene información de facturación en el sistema (RFC). Esta información es necesario para la factura",
								client.getName()));

						return response;
					}
				}
			}
		}

		// DESCRIPCION
		if (buyOrder.getDescription() == null || StringUtils.isEmpty(buyOrder.getDescription().trim())) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La descripción de la compra es requerida");

			return response;
		}

		// New lines are validated against status CREATE, unlike reception, which uses SENT or
		// IN_TRANSIT.
		Map<String, Object> itemsValidation = operationItemService.validateItems(buyOrder.getItems(),
				OperationStatus.CREATE, enterprise);
		if (!(Boolean) itemsValidation.get(IS_VALID)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, (String) itemsValidation.get("error"));

			return response;
		}

		// Valida que todos los articulos exista en el catalogo del proveedor en el caso que no sea un proveedor interno
		if (!provider.getIsInternal()) {
			// Only external providers are checked against their item catalogue; internal providers
			// skip this check.
			Map<String, Object> itemsProviderValidation = operationItemService.validateItemsByProvider(buyOrder.getItems(), provider);
			if(!(Boolean) itemsProviderValidation.get(IS_VALID)) {				
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, (String) itemsProviderValidation.get(MESSAGE));

				return response;
			}
		}

		// Prepares each line. Prices default to the last purchase cost recorded for the same
		// catalogue item. For example, a line of 12 units starts with requested 12, remaining 12
		// and received 0, and a later reception of 5 leaves 7 remaining.
		for (OperationItem itemAux : buyOrder.getItems()) {
			Presentation pres = presentationService.get(itemAux.getPresentation().getUuid().toString()).orElse(null);

			Map<String, BigDecimal> lastCost = batchMovementDetailService
					.getLastCostFromBuyByItem(pres.getItem().getUuid());

			// The keys "priceBase" and "unitPrice" must match what getLastCostFromBuyByItem puts
			// in its map. A missing key leaves that price null on the line.
			BigDecimal priceBase = lastCost.get("priceBase");
			BigDecimal unitPrice = lastCost.get("unitPrice");

			itemAux.setPriceBase(priceBase);
			itemAux.setUnitPrice(unitPrice);
			itemAux.setRequestedQuantity(itemAux.getQuantity());
			itemAux.setRemainingQuantity(itemAux.getQuantity());
			itemAux.setQuantityReceived(BigDecimal.ZERO);

			itemAux.setPresentation(pres);
			// Lines take the presentation's description, whereas reception uses the catalogue
			// item's description.
			itemAux.setDescription(pres.getDescription());
			itemAux.setPrice(TRUE);
			itemAux.setOperation(buyOrder);
		}


		// The buying enterprise's default issuer client is recorded as the order's issuer.
		Client client = clientService.findDefaultIssuer(enterprise);
		buyOrder.setIssuer(client);

		// isInternal is derived from the provider here. send() later uses it to create the
		// provider-side sale order, and receiveBuyOrder uses it to expect IN_TRANSIT.
		if (TRUE.equals(provider.getIsInternal())) {
			Enterprise enterpriseProvider = enterpriseService.getEnterpriseProvider(provider);
			buyOrder.setEnterpriseProvider(enterpriseProvider);
			buyOrder.setIsInternal(TRUE);
		} else {
			buyOrder.setIsInternal(FALSE);
		}

		User owner = myUserDetailsService.getOwner();

		buyOrder.setPlace(place);
		buyOrder.setReceiver(provider);

		buyOrder.setBuyType(BuyType.ITEM);
		buyOrder.setOrigin(origin);
		// The folio is consumed only now, after every validation has passed.
		buyOrder.setFolio(folioService.consumeFolio(place, TypeFolio.BUY_ORDER));
		buyOrder.setItems(buyOrder.getItems());
		// Due date is fixed at 30 days from creation. For example, an order created at noon on the
		// 1st is due at noon on the 31st of a 30-day month.
		buyOrder.setDueDate(LocalDateTime.now().plusDays(30));
		buyOrder.setStatus(OperationStatus.CREATE);
		buyOrder.setOwner(owner);
		buyOrder.setEnterprise(enterprise);
		// advancedPayment FALSE separates these orders from advancePaidBuyOrder ones.
		// getBuyOrdersForPay filters SENT orders on that flag.
		buyOrder.setAdvancedPayment(FALSE);

		operationService.save(buyOrder);

		// Logged only after the save returns; an exception from save propagates to the caller
		// instead of a failure map.
		LOGGER.info("buyOrderRequest -> " + buyOrder.getUuid() + " saved correctly");

		response.put(MESSAGE, "Compra creada");
		response.put(IS_VALID, TRUE);

		return response;

	}


	@Override
	public PagePos<Map<String, Object>> getBuyOrders(final int pageNumber, final int pageSize,
			final SearchMovementOperationDTO filters, final Enterprise enterprise) {
		// One Criteria object is reused for the count, every facet query and the page query. All
		// filters must be added before the first query, and paging is set only after the facets so
		// that facets cover every matching row rather than one page.
		Session session = entityManager.unwrap(Session.class);

		// Results are always limited to the current enterprise and to the owner returned by the
		// inherited getOwner().
		Criteria criteria = session.createCriteria(BuyOrder.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.add(Restrictions.eq("owner", this.getOwner()));

		// Left outer joins keep orders that have no place or receiver. The aliases are what make
		// "receiver.*" and "place.*" usable in projections and filters.
		criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);

		// Columns of the page rows. The stored varCar32 value is exposed under the key "date".
		ProjectionList pjList = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("varCar32").as("date"))
				.add(Projections.property("status").as("status"));

		pjList.add(Projections.property("receiver.name").as("receiver"))
		.add(Projections.property("place.name").as("place"))
		.add(Projections.property("description").as("description"))
		.add(Projections.property("dueDate").as("dueDate"))
		.add(Projections.property("chargeType").as("chargeType"))
		.add(Projections.property("audit.createdOn").as("createdOn"));

		pjList.add(Projections.property("chargeType").as("chargeType"));

		List<OperationStatus> statusList = new ArrayList<>();

		StatusDTO statusDTO = filters.getStatus();
		List<String> descriptionList = filters.getDescriptionsList();
		List<String> folioList = filters.getFoliosList();

		// Apply user filters
		if (folioList != null && !folioList.isEmpty()) {
			String folioToSearch = folioList.get(0);
			criteria.add(Restrictions.ilike("folio", "%" + folioToSearch + "%"));
		}
		if (descriptionList != null && !descriptionList.isEmpty()) {
			String descriptionToSearch = descriptionList.get(0);
			criteria.add(Restrictions.ilike("description", "%" + descriptionToSearch + "%"));
		}
		// Provider and place filters arrive as strings and are parsed with UUID.fromString, which
		// throws IllegalArgumentException on malformed text.
		if (filters.getProviderList() != null && !filters.getProviderList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filters.getProviderList().forEach(pl -> uuids.add(UUID.fromString(pl)));
			criteria.add(Restrictions.in("receiver.uuid", uuids));
		}
		if (filters.getPlaceList() != null && !filters.getPlaceList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filters.getPlaceList().forEach(pl -> uuids.add(UUID.fromString(pl)));
			criteria.add(Restrictions.in("place.uuid", uuids));
		}
		// Date ranges include the start and exclude the end. For example, start at the 1st 00:00
		// and end at the 2nd 00:00 select exactly one day of creations.
		if (filters.getStartDate() != null) {
			criteria.add(Restrictions.ge("audit.createdOn", filters.getStartDate()));
		}
		if (filters.getEndDate() != null) {
			criteria.add(Restrictions.lt("audit.createdOn", filters.getEndDate()));
		}
		if (filters.getDueStartDate() != null) {
			criteria.add(Restrictions.ge("dueDate", filters.getDueStartDate()));
		}
		if (filters.getDueEndDate() != null) {
			criteria.add(Restrictions.lt("dueDate", filters.getDueEndDate()));
		}
		if (filters.getChargesList() != null && !filters.getChargesList().isEmpty()) {
			List<String> charges = new ArrayList<>();
			filters.getChargesList().forEach(cl -> charges.add(cl));
			criteria.add(Restrictions.in("chargeType", charges));
		}
		// Each status flag that is set adds one or more statuses to a single IN list, so the
		// selected statuses combine with OR.
		if (statusDTO != null) {
			if (statusDTO.isCREATE()) {
				statusList.add(OperationStatus.CREATE);
			}
			if (statusDTO.isCANCEL()) {
				statusList.add(OperationStatus.CANCEL);
			}

			if (statusDTO.isSENT()) {
				statusList.add(OperationStatus.SENT);
			}
			if (statusDTO.isRECEIVED()) {
				statusList.add(OperationStatus.RECEIVED);
			}
			if (statusDTO.isPAID()) {
				statusList.add(OperationStatus.PAID);
			}
			if (statusDTO.isCOMPLETED()) {
				statusList.add(OperationStatus.COMPLETED);
			}
			if (statusDTO.isPROCESSING()) {
				statusList.add(OperationStatus.PROCESSING);
			}
			if (statusDTO.isPROCESSING()) {
				statusList.add(OperationStatus.AUTHORIZED);
			}
			if (statusDTO.isTRANSIT()) {
				statusList.add(OperationStatus.IN_TRANSIT);
			}
			if (statusDTO.isCancelRequest()) {
				statusList.add(OperationStatus.CANCEL_REQUEST);
			}
		}
		if (filters.getBuyType() != null) {
			criteria.add(Restrictions.eq("buyType", filters.getBuyType()));
		}
		// With no status flag set, no status restriction is applied and every status is listed.
		if (!statusList.isEmpty()) {
			criteria.add(Restrictions.in("status", statusList));
		}

		// tipoCargo is a second chargeType filter. When it and chargesList are both given, both IN
		// restrictions apply.
		List<String> tipoCargosList = filters.getTipoCargo();
		if (tipoCargosList != null && !tipoCargosList.isEmpty()) {
			criteria.add(Restrictions.in("chargeType", tipoCargosList));
		}
		// The count runs first with a rowCount projection. Each later query replaces the
		// projection on the same Criteria.
		criteria.setProjection(Projections.rowCount());

		Long count = (Long) criteria.uniqueResult();

		Long numPages;
		// Ceiling division. For example, 45 rows at 20 per page gives 45 % 20 = 5, so 2 + 1 = 3
		// pages, while 40 rows gives exactly 2. A pageSize of 0 throws ArithmeticException.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}

		// Page numbers start at 0. For example, page 2 at 20 per page starts at row 40.
		final int initPage = pageNumber * pageSize;

		// Load compartments to fill filters
		Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();

		// Description and folio facets are returned as empty lists and are never queried.
		List<Map<String, Object>> descriptionsFil = new ArrayList<>();
		filtersOut.put("descriptions", descriptionsFil);

		criteria.setProjection(null);

		List<Map<String, Object>> foliosFil = new ArrayList<>();
		filtersOut.put("folios", foliosFil);

		criteria.setProjection(null);

		List<Map<String, Object>> dueDateFil = new ArrayList<>();
		// Due-date facet uses native SQL date(due_date), so it depends on the column name
		// due_date. It yields distinct calendar days with the same value under "key" and "name".
		criteria.setProjection(
				Projections.projectionList().add(Projections.distinct(Projections
								.sqlProjection("date(due_date) as key", new String[] { "key" }, new Type[] { StandardBasicTypes.DATE })))
						.add(Projections.sqlProjection("date(due_date) as name", new String[] { "name" },
								new Type[] { StandardBasicTypes.DATE })));
		// ALIAS_TO_ENTITY_MAP turns each projected row into a map keyed by the aliases "key" and
		// "name".
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		dueDateFil = criteria.list();
		filtersOut.put("dueDate", dueDateFil);

		criteria.setProjection(null);

		List<Map<String, Object>> providers = new ArrayList<>();
		// Provider facet lists each distinct receiver UUID with its name, drawn only from orders
		// that match the active filters.
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("receiver.uuid").as("key")))
				.add(Projections.property("receiver.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		providers = criteria.list();
		filtersOut.put("providers", providers);

		criteria.setProjection(null);

		List<Map<String, Object>> places = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("place.uuid").as("key")))
				.add(Projections.property("place.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		places = criteria.list();
		filtersOut.put("places", places);

		criteria.setProjection(null);

		List<Map<String, Object>> status = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("status").as("key")))
				.add(Projections.property("status").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		status = criteria.list();
		filtersOut.put("status", status);
		criteria.setProjection(null);

		List<Map<String, Object>> chargeType = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("chargeType").as("key")))
				.add(Projections.property("chargeType").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		chargeType = criteria.list();
		filtersOut.put("chargeType", chargeType);
		criteria.setProjection(null);

		// Paging is applied only now, so it limits the page query below and not the facet queries
		// above.
		criteria.setMaxResults(pageSize);
		criteria.setFirstResult(initPage);

		criteria.setProjection(null);

		// Newest orders first, projected through pjList.
		criteria.addOrder(org.hibernate.criterion.Order.desc("audit.createdOn"))
				.setProjection(pjList).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> data = new ArrayList<>();

		data = criteria.list();
		PagePos<Map<String, Object>> page = new PagePos<>();
		// Rows and facets are attached only when something matched; with zero matches the page
		// carries an empty row list and no facets are set.
		if (count != 0) {
			page.setRequest(data);
			page.setFilters(filtersOut);
		} else {
			page.setRequest(new ArrayList<>(0));
		}

		page.setTotalItems(count);
		page.setTotalPages(numPages);

		return page;
	}

	@Override
	public void localForwarding(List<UUID> list) {
		// For each order whose UUID is in the list: hydrate it, emit a FORWARD_BUY_ORDER message,
		// and for orders in RECEIVED also emit a FORWARD_RECEIVE_ORDER message for its receive
		// order, with the buy order as context.
		LOGGER.debug("BuyOrder local forwarding");
		int count = 0;
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(BuyOrder.class);
		criteria.add(Restrictions.in("uuid", list));

		// UUIDs not found are skipped silently; the result order follows the query, not the input
		// list.
		List<BuyOrder> buyOrders = criteria.list();
		if (buyOrders != null) {
			for (BuyOrder buyOrder : buyOrders) {
				BuyOrder buyOrderMessage = (BuyOrder) operationService.getOperationHidrated(buyOrder);

				messageCreatorService.createBackendMessage(buyOrderMessage, MessageAction.FORWARD_BUY_ORDER);
				

				try {
					// A 10 ms pause follows each message step, so forwarding 100 orders takes at
					// least 2 seconds.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restoring the interrupt flag means every later sleep in this loop throws at
					// once, so after an interrupt the remaining orders are forwarded without
					// pauses.
					LOGGER.warn("Interrupt!",e);
					Thread.currentThread().interrupt();
				}

				// The status is read from the loaded entity. A RECEIVED order with no receive
				// order only produces the buy-order message.
				if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
					ReceiveOrder receiveOrder = (ReceiveOrder) operationService
							.getReceivedOrderByParentOperation(buyOrderMessage.getUuid());
					if (receiveOrder != null) {

						receiveOrder = (ReceiveOrder) operationService.getOperationHidrated(receiveOrder);

						messageCreatorService.createBackendMessage(receiveOrder, MessageAction.FORWARD_RECEIVE_ORDER,
								buyOrderMessage);						
					}
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.warn("Interrupt!",e);
					Thread.currentThread().interrupt();
				}

				count++;
				LOGGER.info("BuyOrder messages created: {}", count);
			}

		}
	}

	/* CLOUD */
	@Override
	public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {

		// Like localForwarding, but orders in RECEIVED or PAID forward every non-null related
		// operation, not only the receive order. Those operations are sent as loaded, without
		// hydration, and all under FORWARD_RECEIVE_ORDER, including payments linked by
		// receiveBuyOrder.
		LOGGER.debug("BuyOrder cloud forwarding");
		int count = 0;
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(BuyOrder.class);
		criteria.add(Restrictions.in("uuid", list));

		List<BuyOrder> buyOrders = criteria.list();

		if (buyOrders != null) {
			for (BuyOrder buyOrder : buyOrders) {

				BuyOrder buyOrderMessage = (BuyOrder) operationService.getOperationHidrated(buyOrder);
				
				messageCreatorService.createBackendMessage(buyOrderMessage, MessageAction.FORWARD_BUY_ORDER);
				
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.warn("Interrupt!",e);
					Thread.currentThread().interrupt();
				}

				if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)
						|| buyOrder.getStatus().equals(OperationStatus.PAID)) {

					// Related operations are read from the original entity, not from the hydrated
					// copy used as message context.
					for (Operation operation : buyOrder.getRelatedOperations()) {
						if (operation != null) {

							messageCreatorService.createBackendMessage(operation, MessageAction.FORWARD_RECEIVE_ORDER,
									buyOrderMessage);						
						}
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.warn("Interrupt!",e);
					Thread.currentThread().interrupt();
				}

				count++;
				LOGGER.info("BuyOrder messages created: {}", count);
			}

		}
	}

	/**
	 * Cancel the buy order and, if it was received, return its stock
	 * @param uuid Compra a cancelar
	 */
	@Override
	@Transactional
	public Map<String, Object> cancel(UUID uuid, Enterprise enterprise, String notes) {

		// Cancels with the order locked. Orders that were never received are simply marked CANCEL.
		// A received ITEM order also returns its stock through batchService.
		BuyOrder buyOrder = this.getForUpdateByUuidAndEnterprise(uuid, enterprise);

		// Whether the enterprise uses average-cost inventory decides what happens when the
		// received-order checks fail.
		Boolean acOperations = averageCostService.isAverageCostInventory(enterprise.getUuid());

		// For a RECEIVED order these checks fail when payments exist or its batches have moved.
		// Without average cost that ends the cancellation.
		Map<String, Object> response = this.validateReceivedBuyOrder(buyOrder);
		if(!(Boolean) response.get(IS_VALID)) {
			if(!acOperations) {
				return response;
			}else if(acOperations){
				// With average cost, cancellation is still allowed if the place holds enough stock
				// of each item. For example, 3 units on hand and a line of 5 rejects the
				// cancellation and names the line's description.
				for(OperationItem opI: buyOrder.getItems()) {
					BigDecimal actualQty = reservedItemService.getExistenceByPlace(buyOrder.getPlace().getUuid(), opI.getPresentation().getItem().getUuid());
					if(actualQty.compareTo(opI.getQuantity())<0) {
						response.put(IS_VALID, FALSE);
						response.put(MESSAGE, "No se cuenta con el inventario suficiente para cancelar esa compra. Artículo: "+opI.getDescription());
						return response;
					}
				}
			}
		}

		// Cancel and return all items to balance origin
		if (buyOrder.getStatus().equals(OperationStatus.RECEIVED) && buyOrder.getBuyType().equals(BuyType.ITEM)) {
			// The path depends on the validation result. A clean order cancels its own batches; an
			// order that only passed the average-cost stock check uses the variant for average
			// cost and already-used batches.
			if((Boolean) response.get(IS_VALID))
				batchService.cancelStock(uuid);
			else
				batchService.cancelStockOnAverageCostAndUsedBatch(uuid);
		}

		// The status change and notes are saved through operationService, and the saved instance
		// is checked for status CANCEL.
		buyOrder.setStatus(OperationStatus.CANCEL);
		buyOrder.setCancelNotes(notes);
		buyOrder = (BuyOrder) operationService.save(buyOrder);

		if (!buyOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No se puedo cancelar");
			return response;
		} else {

			// On success the map from validateReceivedBuyOrder is reused, so its "isValid" entry
			// is overwritten to TRUE.
			response.put(IS_VALID, TRUE);
		}

		return response;
	}

	/**
	 * Starts the two-sided cancellation of an internal purchase. Orders in CREATE, RECEIVED, PAID,
	 * CANCEL or IN_TRANSIT are refused; other statuses continue to the sale-order checks. On
	 * success the buy order becomes CANCEL_REQUEST, the sale order gets request type CANCEL with
	 * the notes, and a message is created for each.
	 */
	@Override
	@Transactional
	public Map<String, Object> cancelRequest(UUID uuid, Enterprise enterprise, String notes) {

		BuyOrder buyOrder = this.getForUpdateByUuidAndEnterprise(uuid, enterprise);

		Map<String, Object> response = new HashMap<>();

		// Si la compra solo se ha creado este proceso no aplica
		if (buyOrder.getStatus().equals(OperationStatus.CREATE)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra creada. Este proceso no aplica");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			// Si fue recibida no se puede cancelar
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra recibida. Este proceso no aplica");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.PAID)) {
			// Si esta pagada no se puede cancelar
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra pagada. Este proceso no aplica");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.CANCEL)) {
			// Si ya esta cancelada no se puede cancelar
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra ya ha sido cancelada");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.IN_TRANSIT)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra ya se encuentra en camino.");
			return response;
		}

		// The mirrored sale order must exist and must not have left or reached the provider side
		// yet.
		SaleOrder saleOrder = saleOrderService.getByBuyOrder(buyOrder.getUuid());
		if (saleOrder == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No fue posible localizar la orden de venta asociada a esta compra.");
			return response;
		} else if (saleOrder.getStatus().equals(OperationStatus.IN_TRANSIT)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta ya se encuentra en camino.");
			return response;
		} else if (saleOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta ya fue recibida");
			return response;
		}

		buyOrder.setStatus(OperationStatus.CANCEL_REQUEST);
		buyOrder = (BuyOrder) operationService.save(buyOrder);
		messageCreatorService.createBackendMessage(buyOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

		// The notes travel on the sale order as its request message; the buy order's status
		// carries the request.
		saleOrder.setRequestType(OperationRequestType.CANCEL);
		saleOrder.setRequestMessage(notes);

		saleOrder = (SaleOrder) operationService.save(saleOrder);
		messageCreatorService.createBackendMessage(saleOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

		response.put(IS_VALID, TRUE);

		return response;
	}

	/**
	 * Answers a cancellation request, with the same status gate as cancelRequest, plus a check
	 * that the sale order is in CANCEL_REQUEST. cancel=true cancels both documents; cancel=false
	 * clears the request and restores the sale order's status.
	 */
	@Override
	@Transactional
	public Map<String, Object> responseCancelRequest(UUID uuid, Enterprise enterprise, boolean cancel) {

		BuyOrder buyOrder = this.getForUpdateByUuidAndEnterprise(uuid, enterprise);

		Map<String, Object> response = new HashMap<>();
		// Si la compra se ha creado se no se puede cancelar
		if (buyOrder.getStatus().equals(OperationStatus.CREATE)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra creada. Este proceso no aplica");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			// Si fue recibida no se puede cancelar
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra recibida. Este proceso no aplica");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.PAID)) {
			// Si esta pagada no se puede cancelar
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra se encuentra pagada. Este proceso no aplica");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.CANCEL)) {
			// Si ya esta cancelada no se puede cancelar
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra ya ha sido cancelada");
			return response;
		} else if (buyOrder.getStatus().equals(OperationStatus.IN_TRANSIT)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de compra ya se encuentra en camino.");
			return response;
		}

		SaleOrder saleOrder = saleOrderService.getByBuyOrder(buyOrder.getUuid());
		if (saleOrder == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No fue posible localizar la orden de venta asociada a esta compra.");
			return response;
		} else if (!saleOrder.getStatus().equals(OperationStatus.CANCEL_REQUEST)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La orden de venta se encuentra en un estado diferente a \"SOLICITUD DE CANCELACIÓN\"");
			return response;
		}

		if (cancel) {
			// The sale order must be cancelled first. cancelSaleOrder reads the buy order's status
			// and request message, and cancelBuyOrder then overwrites the status with CANCEL and
			// clears the message.
			this.cancelSaleOrder(saleOrder, buyOrder);
			this.cancelBuyOrder(buyOrder);

			response.put(MESSAGE, "La solicitud de cancelación fue aceptada.");

		} else {

			// ELIMINA LA SOLICITUD
			buyOrder.setRequestType(null);
			// Rejecting clears only the request fields; the buy order's status is saved as it is.
			buyOrder.setRequestMessage(null);

			buyOrder = buyOrderRepository.save(buyOrder);
			messageCreatorService.createBackendMessage(buyOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

			// Actualizar Sale Order
			if (buyOrder.getStatus().equals(OperationStatus.SENT)) {
				saleOrder.setStatus(OperationStatus.CREATE);
			} else {
				saleOrder.setStatus(buyOrder.getStatus());
			}

			saleOrder = saleOrderService.save(saleOrder);
			messageCreatorService.createBackendMessage(saleOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

			response.put(MESSAGE, "Cancelación de solicitud correcta.");
		}

		response.put(IS_VALID, TRUE);

		return response;
	}

	private void cancelBuyOrder(BuyOrder buyOrder) {

		// The request message becomes the cancel notes before the request fields are cleared, so
		// this must run after cancelSaleOrder has read that message.
		buyOrder.setStatus(OperationStatus.CANCEL);
		buyOrder.setCancelNotes(buyOrder.getRequestMessage());
		buyOrder.setRequestMessage(null);
		buyOrder.setRequestType(null);

		buyOrder = buyOrderRepository.save(buyOrder);
		messageCreatorService.createBackendMessage(buyOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);

	}


	private void cancelSaleOrder(SaleOrder saleOrder, BuyOrder buyOrder) {

		// Reserved stock is released only when the buy order is in PROCESSING or AUTHORIZED; in
		// other statuses the sale order is cancelled without touching reservations.
		Warehouse warehouse = saleOrder.getWarehouse();
		// remove items from ReservedItem
		if (buyOrder.getStatus().equals(OperationStatus.PROCESSING)
				|| buyOrder.getStatus().equals(OperationStatus.AUTHORIZED)) {
			for (OperationItem opItem : saleOrder.getItems()) {
				// Each sale line is expanded into the supplies behind its presentation, covering
				// kits and composite products, so each reserved component is reduced.
				List<KitComplexItemDTO> itemDTO = presentationService
						.findSuppliesOfAnyKindOfProduct(opItem.getPresentation());
				for (KitComplexItemDTO kitComplexItemDTO : itemDTO) {
					UUID item = UUID.fromString(kitComplexItemDTO.getItemUuid());
					// The amount released is the sent quantity times the component quantity. For
					// example, 3 kits sent with 2 units of a supply per kit releases 6 units of
					// that supply.
					BigDecimal realQuantity = opItem.getSentQuantity().multiply(kitComplexItemDTO.getQuantity());

					ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item, warehouse.getUuid());
					// The same amount is taken from the reserved quantity and from totalQty. Each
					// updated reservation is announced with the sale order's warehouse.
					reservedItem.subtractReservedItem(realQuantity);
					reservedItem.setTotalQty(reservedItem.getTotalQty().subtract(realQuantity));

					reservedItem = reservedItemService.update(reservedItem);

					messageCreatorService.createBackendMessage(reservedItem, MessageAction.UPDATE_RESERVED_ITEM,
							warehouse);
				}
			}
		}

		saleOrder.setStatus(OperationStatus.CANCEL);
		// Cancel notes come from the buy order's request message, which is still set because
		// cancelBuyOrder has not run yet.
		saleOrder.setCancelNotes(buyOrder.getRequestMessage());
		saleOrder = saleOrderService.save(saleOrder);
		messageCreatorService.createBackendMessage(saleOrder, MessageAction.CANCEL_BUY_ORDER_REQUEST);
	}

	@Override
	public Map<String, Object> validateReceivedBuyOrder(final BuyOrder buyOrder) {
		Map<String, Object> response = new HashMap<>();
		// Only RECEIVED orders can fail; every other status passes. A positive credit total
		// (compareTo == 1) means payments were applied. An ITEM order fails when its batches have
		// any movement.
		if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			final BigDecimal totalCredit = operationService.getTotalCreditBuyOrder(buyOrder);
			if (totalCredit.compareTo(BigDecimal.ZERO) == 1) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "No se puede cancelar debido a que el gasto ya ha recibido pagos");
				return response;
			}
			if (buyOrder.getBuyType().equals(BuyType.ITEM)
					&& batchMovementDetailService.batchesHasMovements(buyOrder.getUuid())) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "No se puede cancelar debido a que ya ha habido movimiento en el inventario");
				return response;
			}
		}
		response.put(IS_VALID, TRUE);
		return response;
	}

	/**
	 * Edita los precios de la compra y calcula los nuevos montos
	 * 
	 * @param uuid      UUID de la compra
	 * @param body      Nuevos precios
	 */
	@Override
	@Transactional
	public Map<String, Object> editPrices(UUID uuid, Enterprise enterprise, BuyOrder body, Boolean taxesIncluded) {

		// Any exception below marks the transaction rollback-only and returns a failure map with
		// the exception message, so line and batch saves already made in the loop are undone.
		Map<String, Object> response = new HashMap<>();
		try {
			BuyOrder buyOrder = this.getForUpdateByUuidAndEnterprise(uuid, enterprise);
			Place p = buyOrder.getPlace();
			// The enterprise's inventory control setting names a CostType; null or empty defaults
			// to FIFO. An unknown name makes valueOf throw, which the catch turns into a failure
			// response.
			String _i = configService.getEnterpriceInvetoryControll(enterprise.getUuid());
			CostType inventory = Objects.nonNull(_i) && !_i.isEmpty() ? CostType.valueOf(_i) : CostType.valueOf("FIFO");
			Boolean avgOperations = CostType.AVERAGE_COST.equals(inventory);

			if (buyOrder.getStatus().equals(OperationStatus.CANCEL)) {
				response.put(IS_VALID, Boolean.FALSE);
				response.put(MESSAGE, "La orden de compra no puede ser recibida porque ha sido cancelada");

				return response;
			}

			// Average-cost enterprises skip the payment and movement checks; instead each line's
			// average cost is re-edited in the loop below.
			if(!avgOperations) {
				response = this.validateReceivedBuyOrder(buyOrder);
				if (!(Boolean) response.get(IS_VALID)) {
					return response;
				}
			}

			// response is reassigned to the validator's own map; on failure its "error" text is
			// copied to MESSAGE in that same map.
			response = operationItemService.validateItems(body.getItems(), OperationStatus.RECEIVED, enterprise);
			if (!(Boolean) response.get(IS_VALID)) {
				response.put(IS_VALID, Boolean.FALSE);
				response.put(MESSAGE, (String) response.get("error"));
				return response;
			}

			response = operationItemService.validateCost(body.getItems());
			if (!(Boolean) response.get(IS_VALID)) {
				response.put(IS_VALID, Boolean.FALSE);
				response.put(MESSAGE, (String) response.get("error"));
				return response;
			}

			// The order's receive order is found by parent UUID. Its lines, not the buy lines, are
			// repriced first and are the source for the copy to the buy lines.
			ReceiveOrder receiveOrder = (ReceiveOrder) operationService
					.getReceivedOrderByParentOperation(buyOrder.getUuid());

			ReceptionPriceType receptionPriceType = null;

			if (taxesIncluded == TRUE) {
				receptionPriceType = ReceptionPriceType.NETO;
			} else if (taxesIncluded == FALSE) {
				receptionPriceType = ReceptionPriceType.BRUTO;
			}
			for (OperationItem bodyItem : body.getItems()) {

				// Lines are paired by presentation, so the body must name presentations that exist
				// on both the receive order and the buy order.
				OperationItem reItem = operationItemService.getByOperationAndPresentation(receiveOrder,
						bodyItem.getPresentation());
				OperationItem buyItem = operationItemService.getByOperationAndPresentation(buyOrder,
						bodyItem.getPresentation());
				
				if(avgOperations) {
					// With average cost, the item's average at the order's place is recomputed
					// from the new price and the receive line, and batchService.updateAverageCost
					// then applies the resulting average.
					AverageCost a = averageCostService.editAverageCost(buyItem.getPresentation().getItem().getUuid(), p, bodyItem.getItemPrice(),reItem.getUuid());
					batchService.updateAverageCost(a.getItem(), a.getPlace(), a.getCostAverage(), p);
				}
				
				// The receive line is repriced and recalculated first. The buy line then copies
				// the same fields that receiveBuyOrder copies.
				reItem.setItemPrice(bodyItem.getItemPrice());
				reItem.calculateTaxesOverOperationItemBuy(taxesIncluded);

				buyItem.setAmount(reItem.getAmount());
				buyItem.setPriceBase(reItem.getPriceBase());
				buyItem.setUnitPrice(reItem.getUnitPrice());
				buyItem.setItemPrice(reItem.getItemPrice());
				buyItem.setIvaGenerated(reItem.getIvaGenerated());
				buyItem.setIepsGenerated(reItem.getIepsGenerated());
				buyItem.setTaxrateIeps(reItem.getTaxrateIeps());
				buyItem.setTaxrateIva(reItem.getTaxrateIva());


				operationItemService.save(reItem);
				operationItemService.save(buyItem);
				
				// If a batch movement exists for this order and item, its batch gets the line
				// amount as purchase price, and the detail gets the new unit price and a per-unit
				// base.
				BatchMovementDetail detail = batchMovementDetailService.getByOperationAndItem(buyOrder.getUuid().toString(),
						buyItem.getPresentation().getItem().getUuid().toString());

				if (detail != null) {
					detail.getBatch().setPurchasePrice(reItem.getAmount());
					detail.setUnitPrice(reItem.getUnitPrice());
					// Per-unit base is priceBase / quantity at 6 decimals, rounded half-even. For
					// example, 100 over 3 units gives 33.333333. A zero quantity throws and the
					// catch rolls the edit back.
					detail.setPriceBase(reItem.getPriceBase().divide(reItem.getQuantity(), 6, BigDecimal.ROUND_HALF_EVEN));
					batchService.save(detail.getBatch());
					batchMovementDetailService.save(detail);
				}
			}
			// Totals are recomputed from the repriced lines, with the same sub-cent rule as
			// reception: a total that rounds below 0.01 closes the order as completed and paid.
			receiveOrder.calculateTotales();
			if (receiveOrder.getTotal().setScale(2, BigDecimal.ROUND_HALF_EVEN).compareTo(
					new BigDecimal(0.01).setScale(2, BigDecimal.ROUND_HALF_EVEN)) == -1) {
				buyOrder.setStatus(OperationStatus.COMPLETED);
				buyOrder.setIsPaid(Boolean.TRUE);
				buyOrder.setDatePaid(LocalDateTime.now());
			}
			receiveOrder = (ReceiveOrder) operationService.save(receiveOrder);
			// The receive order is saved before its totals are copied to the buy order, which is
			// saved last.
			buyOrder.setSubTotal(receiveOrder.getSubTotal());
			buyOrder.setTotal(receiveOrder.getTotal());
			buyOrder.setDiscount(receiveOrder.getDiscount());
			buyOrder.setTotalIeps(receiveOrder.getTotalIeps());
			buyOrder.setTotalIva(receiveOrder.getTotalIva());

			buyOrderRepository.save(buyOrder);

			response.put(IS_VALID, TRUE);
			return response;
		} catch (Exception e) {
			LOGGER.error("The buyOrder is locked", e);
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No se puede editar precios de la compra en este momento: " + e.getMessage());
			return response;
		}

	}

	/**
	 * Repricing variant without the tax flag. It validates the stored order with
	 * validateBuyServiceItems at status CREATE, sets each matched line's unit price, recalculates
	 * taxes with true, then recalculates the order's totals. There is no catch here, so exceptions
	 * propagate.
	 */
	@Override
	@Transactional
	public Map<String, Object> editPrices(UUID uuid, Enterprise enterprise, BuyOrder body) {
		Map<String, Object> response = new HashMap<>();

		BuyOrder buyOrder = this.getForUpdateByUuidAndEnterprise(uuid, enterprise);

		if (buyOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, "La orden de compra no puede ser recibida porque ha sido cancelada");
			return response;
		}

		// The same received-order checks as cancel apply: a RECEIVED order with payments or batch
		// movement cannot be repriced.
		response = this.validateReceivedBuyOrder(buyOrder);
		if (!(Boolean) response.get(IS_VALID)) {
			return response;
		}

		response = operationService.validateBuyServiceItems(buyOrder, OperationStatus.CREATE);
		if (!(Boolean) response.get(IS_VALID)) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, response.get("error"));
			return response;
		}

		// Lines are matched by presentation on the stored order; the amount saved comes from
		// calculateTotal() on the body's line.
		for (OperationItem bodyItem : body.getItems()) {

			OperationItem buyItem = operationItemService.getByOperationAndPresentation(buyOrder,
					bodyItem.getPresentation());

			buyItem.setUnitPrice(bodyItem.getUnitPrice());
			buyItem.calculateTaxesOverOperationItemOnBuy(true);
			buyItem.setAmount(bodyItem.calculateTotal());

			operationItemService.save(buyItem);
		}
		// Order totals are recomputed from the saved lines before the final save.
		buyOrder.calculateTotales();

		buyOrder = (BuyOrder) operationService.save(buyOrder);

		LOGGER.info("buyOrderRequest -> {} saved correctly", buyOrder.getUuid());

		response.put(IS_VALID, TRUE);
		return response;
	}

	/*
	 *	Genera una orden de compra con pago anticipado
	 * 
	 * */
	@Override
	@Transactional
	public Map<String, Object> advancePaidBuyOrder(BuyOrder buyOrder, Enterprise enterprise, Boolean taxIncluded, ReceptionPriceType receptionPriceType, OriginOperation origin) {
		// Creates an order that is already paid and fully received on paper. Validation mirrors
		// createBuyItemsOrder, plus four differences: the provider must accept payments, costs are
		// validated, items are checked against SENT, and the provider catalogue is always checked.
		// It is saved in CREATE with advancedPayment TRUE.
		Map<String, Object> response = new HashMap<>();

		if (buyOrder.getUuid() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El UUID de la compra es requerida");

			return response;
		} else {
			Map<String, Object> validateVariable = StringsUtils.validateVariables(buyOrder.getUuid().toString(), true,
					"El UUID de la compra");
			if (!(Boolean) validateVariable.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, (String) validateVariable.get(MESSAGE));

				return response;
			}
		}
		BuyOrder existingBuyOrder = this.getForReadByUuidAndEnterprise(buyOrder.getUuid(), enterprise);
		if(existingBuyOrder != null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("ya existe una orden de compra con el uuid %s", buyOrder.getUuid().toString()));

			return response;
		}

		// SUCURSAL
		if (buyOrder.getPlace() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La sucursal es requerida");

			return response;
		} else if (buyOrder.getPlace().getUuid() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El UUID de la sucursal es requerido");

			return response;
		} else {
			Map<String, Object> validateVariable = StringsUtils.validateVariables(buyOrder.getPlace().getUuid().toString(), true,
					"El UUID de Sucursal");
			if (!(Boolean) validateVariable.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, (String) validateVariable.get(MESSAGE));

				return response;
			}
		}
		Place place = this.placeService.get(buyOrder.getPlace().getUuid().toString()).orElse(null);
		if (place == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró sucursal con el uuid %s", buyOrder.getPlace().getUuid().toString()));

			return response;
		}

		// PROVEEDOR
		if (buyOrder.getReceiver() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El proveedor es requerido");

			return response;
		} else if (buyOrder.getReceiver().getUuid() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El UUID del proveedor es requerido");

			return response;
		} else {
			Map<String, Object> validateVariable = StringsUtils.validateVariables(buyOrder.getReceiver().getUuid().toString(), true,
					"El UUID del proveedor");
			if (!(Boolean) validateVariable.get(IS_VALID)) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, validateVariable.get(MESSAGE));

				return response;
			}
		}

		Provider provider = providerService.get(buyOrder.getReceiver().getUuid().toString(), enterprise).orElse(null);
		if (provider == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró proveedor con el UUD %s", buyOrder.getReceiver().getUuid().toString()));

			return response;
		}

		// FALSE.equals rejects only an explicit false; a null isPaymentReceiver passes.
		if (FALSE.equals(provider.getIsPaymentReceiver())) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El proveedor no tiene configurado para recibir pagos");

			return response;
		}

		// DESCRIPCION
		if (buyOrder.getDescription() == null || StringUtils.isEmpty(buyOrder.getDescription().trim())) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "La descripción de la compra es requerida");

			return response;
		}

		Map<String, Object> itemsValidation = operationItemService.validateItems(buyOrder.getItems(),
				OperationStatus.SENT, enterprise);
		if (!(Boolean) itemsValidation.get(IS_VALID)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, itemsValidation.get("error"));

			return response;
		}

		// Costo valido
		final Map<String, Object> costValidation = operationItemService.validateCost(buyOrder.getItems());
		if(!(Boolean) costValidation.get(IS_VALID)) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, costValidation.get("error"));
			
			return response;
		}
		
		// Valida que todos los articulos exista en el catalogo del proveedor
		Map<String, Object> itemsProviderValidation = operationItemService.validateItemsByProvider(buyOrder.getItems(), provider);
		if(!(Boolean) itemsProviderValidation.get(IS_VALID)) {				
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, itemsProviderValidation.get(MESSAGE));

			return response;
		}

		for (OperationItem itemAux : buyOrder.getItems()) {
			Presentation pres = itemAux.getPresentation();
			// The presentation is reloaded within the enterprise, and the loaded entity replaces
			// the request's one on the line.
			pres = presentationService.getPresentationByUuidAndEnterprise(pres.getUuid(), enterprise);

			itemAux.setItemPrice(itemAux.getItemPrice());
			// Each line counts as fully received up front. For example, 8 ordered gives requested
			// 8, received 8 and remaining 0, so no later reception is expected to reduce it.
			itemAux.setRequestedQuantity(itemAux.getQuantity());
			itemAux.setRemainingQuantity(BigDecimal.ZERO);
			itemAux.setQuantityReceived(itemAux.getQuantity());

			itemAux.setPresentation(pres);
			itemAux.setDescription(pres.getItem().getDescription());
			itemAux.setPrice(TRUE);
			
			// Taxes are computed here from the client's itemPrice, so the totals below are ready
			// before the order is ever sent.
			itemAux.calculateTaxesOverOperationItemBuy(taxIncluded);
			itemAux.setOperation(buyOrder);
		}


		Client client = clientService.findDefaultIssuer(enterprise);
		buyOrder.setIssuer(client);

		if (TRUE.equals(provider.getIsInternal())) {
			Enterprise enterpriseProvider = enterpriseService.getEnterpriseProvider(provider);
			buyOrder.setEnterpriseProvider(enterpriseProvider);
		}

		User owner = myUserDetailsService.getOwner();

		// Totals are computed after every line's taxes, and before the remaining header fields are
		// set.
		buyOrder.calculateTotales();
		buyOrder.setPlace(place);
		buyOrder.setReceiver(provider);

		buyOrder.setBuyType(BuyType.ITEM);
		buyOrder.setOrigin(origin);
		// The chosen reception price type is stored on the buy order itself, since no receive
		// order is created for it here.
		buyOrder.setReceptionPriceType(receptionPriceType);
		buyOrder.setFolio(folioService.consumeFolio(place, TypeFolio.BUY_ORDER));
		buyOrder.setItems(buyOrder.getItems());
		buyOrder.setDueDate(LocalDateTime.now().plusDays(30));
		buyOrder.setStatus(OperationStatus.CREATE);
		buyOrder.setOwner(owner);
		buyOrder.setEnterprise(enterprise);
		buyOrder.setAdvancedPayment(TRUE);

		operationService.save(buyOrder);

		LOGGER.info("buyOrderRequest -> {} saved correctly", buyOrder.getUuid());

		response.put(MESSAGE, "Compra creada");
		response.put(IS_VALID, Boolean.TRUE);

		return response;
	}
	
	/**
	 * Same query, facets and paging as getBuyOrders, with payment-oriented filters: an isPaid
	 * filter, and an advancedPayment filter that overrides the status list. The status flags
	 * recognised here are limited to the six basic statuses.
	 */
	@Override
	public PagePos<Map<String, Object>> getBuyOrdersForPay(final int pageNumber, final int pageSize,
			final SearchMovementOperationDTO filters, final Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(BuyOrder.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.add(Restrictions.eq("owner", this.getOwner()));

		criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);

		ProjectionList pjList = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("varCar32").as("date"))
				.add(Projections.property("status").as("status"));

		pjList.add(Projections.property("receiver.name").as("receiver"))
		.add(Projections.property("place.name").as("place"))
		.add(Projections.property("description").as("description"))
		.add(Projections.property("dueDate").as("dueDate"))
		.add(Projections.property("chargeType").as("chargeType"))
		.add(Projections.property("audit.createdOn").as("createdOn"));

		pjList.add(Projections.property("chargeType").as("chargeType"));

		List<OperationStatus> statusList = new ArrayList<>();

		StatusDTO statusDTO = filters.getStatus();
		List<String> descriptionList = filters.getDescriptionsList();
		List<String> folioList = filters.getFoliosList();

		// Apply user filters
		if (folioList != null && !folioList.isEmpty()) {
			String folioToSearch = folioList.get(0);
			criteria.add(Restrictions.ilike("folio", "%" + folioToSearch + "%"));
		}
		if (descriptionList != null && !descriptionList.isEmpty()) {
			String descriptionToSearch = descriptionList.get(0);
			criteria.add(Restrictions.ilike("description", "%" + descriptionToSearch + "%"));
		}
		if (filters.getProviderList() != null && !filters.getProviderList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filters.getProviderList().forEach(pl -> uuids.add(UUID.fromString(pl)));
			criteria.add(Restrictions.in("receiver.uuid", uuids));
		}
		if (filters.getPlaceList() != null && !filters.getPlaceList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filters.getPlaceList().forEach(pl -> uuids.add(UUID.fromString(pl)));
			criteria.add(Restrictions.in("place.uuid", uuids));
		}
		if (filters.getStartDate() != null) {
			criteria.add(Restrictions.ge("audit.createdOn", filters.getStartDate()));
		}
		if (filters.getEndDate() != null) {
			criteria.add(Restrictions.lt("audit.createdOn", filters.getEndDate()));
		}
		if (filters.getDueStartDate() != null) {
			criteria.add(Restrictions.ge("dueDate", filters.getDueStartDate()));
		}
		if (filters.getDueEndDate() != null) {
			criteria.add(Restrictions.lt("dueDate", filters.getDueEndDate()));
		}
		if (filters.getChargesList() != null && !filters.getChargesList().isEmpty()) {
			List<String> charges = new ArrayList<>();
			filters.getChargesList().forEach(cl -> charges.add(cl));
			criteria.add(Restrictions.in("chargeType", charges));
		}

		if (statusDTO != null) {
			if (statusDTO.isCREATE()) {
				statusList.add(OperationStatus.CREATE);
			}
			if (statusDTO.isCANCEL()) {
				statusList.add(OperationStatus.CANCEL);
			}

			if (statusDTO.isSENT()) {
				statusList.add(OperationStatus.SENT);
			}
			if (statusDTO.isRECEIVED()) {
				statusList.add(OperationStatus.RECEIVED);
			}
			if (statusDTO.isPAID()) {
				statusList.add(OperationStatus.PAID);
			}
			if (statusDTO.isCOMPLETED()) {
				statusList.add(OperationStatus.COMPLETED);
			}

		}
		if (filters.getBuyType() != null) {
			criteria.add(Restrictions.eq("buyType", filters.getBuyType()));
		}
		
		// rest1 selects received orders; rest2 selects sent orders whose advancedPayment equals
		// the filter value. Both are built every time but added only when that filter is non-null.
		Criterion rest1 = Restrictions.eq("status", OperationStatus.RECEIVED);
		Criterion rest2 = Restrictions.and(
				Restrictions.eq("status", OperationStatus.SENT),
				Restrictions.eq("advancedPayment",filters.getAdvancedPayment()));
		
		if(filters.getIsPaid() != null) {
			criteria.add(Restrictions.eq("isPaid", filters.getIsPaid()));
		}
		
		// With advancedPayment given, the status list is ignored. SENT alone picks rest2, RECEIVED
		// alone picks rest1, and both or neither pick their OR. For example, advancedPayment=true
		// with only SENT lists sent advance-paid orders.
		if(filters.getAdvancedPayment() != null) {
			if(statusDTO != null && statusDTO.isSENT() && statusDTO.isRECEIVED()) {
				criteria.add(Restrictions.or(rest1, rest2));				
			} else if(statusDTO != null && statusDTO.isSENT()){
				criteria.add(rest2);
			}else if(statusDTO != null && statusDTO.isRECEIVED()){
				criteria.add(rest1);
			}else {
				criteria.add(Restrictions.or(rest1, rest2));
			}
		}else if (!statusList.isEmpty()) {
			criteria.add(Restrictions.in("status", statusList));
		}

		List<String> tipoCargosList = filters.getTipoCargo();
		if (tipoCargosList != null && !tipoCargosList.isEmpty()) {
			criteria.add(Restrictions.in("chargeType", tipoCargosList));
		}
		

		// Count, page total and first row follow the same rules as getBuyOrders. For example, 45
		// rows at 20 per page gives 3 pages, and page 1 starts at row 20.
		criteria.setProjection(Projections.rowCount());

		Long count = (Long) criteria.uniqueResult();

		Long numPages;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}

		final int initPage = pageNumber * pageSize;

		Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();

		List<Map<String, Object>> descriptionsFil = new ArrayList<>();
		filtersOut.put("descriptions", descriptionsFil);

		criteria.setProjection(null);

		List<Map<String, Object>> foliosFil = new ArrayList<>();
		filtersOut.put("folios", foliosFil);

		criteria.setProjection(null);

		// Facets are computed over all filtered rows before paging is set, exactly as in
		// getBuyOrders.
		criteria.setProjection(
				Projections.projectionList().add(Projections.distinct(Projections
								.sqlProjection("date(due_date) as key", new String[] { "key" }, new Type[] { StandardBasicTypes.DATE })))
						.add(Projections.sqlProjection("date(due_date) as name", new String[] { "name" },
								new Type[] { StandardBasicTypes.DATE })));
		criteria.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> dueDateFil = criteria.list();
		filtersOut.put("dueDate", dueDateFil);

		criteria.setProjection(null);
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("receiver.uuid").as("key")))
				.add(Projections.property("receiver.name").as("name")));
		criteria.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> providers = criteria.list();
		filtersOut.put("providers", providers);

		criteria.setProjection(null);
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("place.uuid").as("key")))
				.add(Projections.property("place.name").as("name")));
		criteria.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> places = criteria.list();
		filtersOut.put("places", places);

		criteria.setProjection(null);
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("status").as("key")))
				.add(Projections.property("status").as("name")));
		criteria.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> status = criteria.list();
		filtersOut.put("status", status);
		criteria.setProjection(null);

		criteria.setProjection(null);
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("chargeType").as("key")))
				.add(Projections.property("chargeType").as("name")));
		criteria.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> chargeType = criteria.list();
		filtersOut.put("chargeType", chargeType);
		// Paging is set only after the last facet query.
		criteria.setMaxResults(pageSize);
		criteria.setFirstResult(initPage);

		criteria.setProjection(null);

		criteria.addOrder(org.hibernate.criterion.Order.desc("audit.createdOn"))
				.setProjection(pjList).setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> data = criteria.list();
		PagePos<Map<String, Object>> page = new PagePos<>();
		// With zero matches the rows are empty and no facets are attached.
		if (count != 0) {
			page.setRequest(data);
			page.setFilters(filtersOut);
		} else {
			page.setRequest(new ArrayList<>(0));
		}

		page.setTotalItems(count);
		page.setTotalPages(numPages);

		return page;
	}

	/**
	 * Saves straight through the repository; send uses this for both of its saves.
	 */
	@Override
	public BuyOrder save(BuyOrder buyOrder) {
		return buyOrderRepository.save(buyOrder);
	}
	
	/**
	 * rollbackFor covers the checked ErrorExceptionRollback thrown when the mirrored sale order
	 * cannot be created, so the SENT status saved before it is rolled back.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> send(UUID uuid, Enterprise enterprise, OriginOperation origin) throws ErrorExceptionRollback {
		
		Map<String, Object> response = new HashMap<>();
		BuyOrder buyOrder = this.getForUpdateByUuidAndEnterprise(uuid, enterprise);

		if (buyOrder == null) {
			response.put("isValid", false);
			response.put("message", String.format("No se encontró compra con el id %s ", uuid.toString()));
			return response;
		}
		// An order with no lines cannot be sent.
		if (buyOrder.getItems() == null || buyOrder.getItems().isEmpty()) {
			response.put("isValid", false);
			response.put("message", "La compra debe tener al menos un insumo para ser enviado");
			return response;
		}
		// Orders already SENT, CANCEL, RECEIVED or PAID are refused; statuses such as CREATE
		// proceed.
		if (buyOrder.getStatus().equals(OperationStatus.SENT)) {
			response.put("isValid", false);
			response.put("message", "La compra ya ha sido enviada");
			return response;
		}
		if (buyOrder.getStatus().equals(OperationStatus.SENT)) {
			response.put("isValid", false);
			response.put("message", "La compra ya ha sido enviada");
			return response;
		}
		if (buyOrder.getStatus().equals(OperationStatus.CANCEL)) {
			response.put("isValid", false);
			response.put("message", "La compra se encuentra cancelada");
			return response;
		}
		if (buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
			response.put("isValid", false);
			response.put("message", "La compra se encuentra recibida");
			return response;
		}
		if (buyOrder.getStatus().equals(OperationStatus.PAID)) {
			response.put("isValid", false);
			response.put("message", "La compra se encuentra pagada");
			return response;
		}
		
		// The order is marked SENT and saved before the internal sale order is created, so
		// createFromBuyOrder receives the saved SENT order.
		buyOrder.setStatus(OperationStatus.SENT);
		
		buyOrder = this.save(buyOrder);
		if (buyOrder == null) {
			response.put("isValid", false);
			response.put("message", "La compra no pudo ser enviada");
			return response;
		}
		
		/*
		 * En caso de ser una operación interna se genera la venta global
		 * correspondiente en el proveedor
		 */
		if (buyOrder.getIsInternal() != null && buyOrder.getIsInternal()) {
			// The response becomes the sale order service's map. On success its message is kept
			// and "isValid" is set again to true at the end.
			response = saleOrderService.createFromBuyOrder(buyOrder, origin);
			if (!(Boolean) response.get(IS_VALID)) {
				throw new ErrorExceptionRollback((String) response.get(MESSAGE));				
			}
			
			// The buy order is saved again after createFromBuyOrder, which was handed the same
			// instance, so its state at that point is what gets stored.
			this.save(buyOrder);
		}

		response.put("isValid", true);
		return response;
	}
}
