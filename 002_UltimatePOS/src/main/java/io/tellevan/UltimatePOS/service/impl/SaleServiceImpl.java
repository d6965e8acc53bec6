/*
 * Stores, finds, pages and cancels point-of-sale sales for the current owner, and queues them as
 * backend messages for forwarding. Simple lookups go through the Spring Data repository, while
 * listings build Hibernate Criteria on a Session unwrapped from the injected EntityManager and
 * project columns into SaleListDTO by alias. Cancelling takes two steps: isCancelable and
 * validateCancelSale check the hydrated operation, its cash-out and its latest invoice, and answer
 * with a map keyed by isSuccessful and msg; toCancelStatus then writes the CANCEL status.
 * Dependent services arrive through setters, so they stay null until Spring wires the bean.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.Config;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.dto.Operation.SaleListDTO;
import io.tellevan.UltimatePOS.invoice.service.InvoiceService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.SaleRepository;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.SaleService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.HODataQuery;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.PropertyOrder;
import io.tellevan.UltimatePOS.util.SearchQuery;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SaleServiceImpl extends BaseServiceImpl implements SaleService {

	private static Logger logger = LoggerFactory.getLogger(SaleServiceImpl.class.getName());
	private SaleRepository saleRepository;
	private EntityManager entityManager;
	private OperationService operationService;
	private MessageCreatorService messageCreatorService;
	private InvoiceService invoiceService;
	private ConfigService configService;
	private static final String CANCEL_WHEN_STAMPED_PROCESS = "cancel_when_stamped_process";

	@Autowired
	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}

	@Autowired
	public void setInvoiceService(InvoiceService invoiceService) {
		this.invoiceService = invoiceService;
	}

	@Autowired
	public void setSaleRepository(SaleRepository saleRepository) {
		this.saleRepository = saleRepository;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setOperationService(OperationService operationService) {
		this.operationService = operationService;
	}

	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	@Override
	public Sale save(Sale sale) {

		// A UUID the caller supplies is kept and only a missing one is generated, so the sale
		// always reaches the repository with an identifier.
		if (sale.getUuid() == null) {
			sale.setUuid(UUID.randomUUID());
		}

		// Items get the same treatment; getItems() must not be null or this loop throws
		// NullPointerException.
		for (OperationItem item : sale.getItems()) {
			if (item.getUuid() == null) {
				item.setUuid(UUID.randomUUID());
			}
		}

		// The owner always comes from the inherited getOwner and replaces whatever the caller set.
		User owner = this.getOwner();
		sale.setOwner(owner);

		return this.saleRepository.save(sale);
	}

	@Override
	public void delete(String saleId) {
		// A malformed id makes UUID.fromString throw IllegalArgumentException before the
		// repository is reached.
		this.saleRepository.deleteById(UUID.fromString(saleId));
	}

	@Override
	public Sale getSale(String saleId) {
		// Returns null rather than an empty Optional when no sale has this id.
		return this.saleRepository.findById(UUID.fromString(saleId)).orElse(null);
	}

	@Override
	public Iterable<Sale> getAll() {
		User owner = this.getOwner();
		return this.saleRepository.findByOwner(owner);
	}

	@Override
	public Iterable<Sale> getAll(LocalDateTime startDate, LocalDateTime endDate) {
		User owner = this.getOwner();
		// Derived query: Spring Data's Between includes both bounds, and only sales of the current
		// owner match.
		return this.saleRepository.findAllByAudit_CreatedOnBetweenAndOwner(startDate, endDate, owner);
	}

	@Override
	@Transactional
	public Sale getSaleWithDetails(String saleId) {
		Sale sale = this.saleRepository.findById(UUID.fromString(saleId)).orElse(null);
		// Calling size() loads the items collection while the transaction is still open, so the
		// caller can read the items after this method returns.
		if (sale != null)
			sale.getItems().size();

		return sale;
	}

	@Override
	@Transactional
	public Sale getSaleByFolio(String folio) {
		Sale sale = new Sale();
		User owner = this.getOwner();
		// The lookup is limited to the current owner, so the same folio under another owner yields
		// null.
		sale = this.saleRepository.findByFolioAndOwner(folio, owner).orElse(null);
		// touch the creator so it is loaded while the session is open
		if (sale != null && sale.getAudit().getCreatedBy() != null) {
			sale.getAudit().getCreatedBy().getUserName().isEmpty();
		}

		return sale;
	}

	/**
	 * Pages in two queries. The first counts matching sales and picks the uuids on the requested
	 * page. The second loads the full Sale entities for those uuids. pageNumber is zero-based and
	 * pageSize must be positive, or the modulo below throws ArithmeticException.
	 */
	@Transactional
	@Override
	public PagePos<Sale> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {

		User owner = this.getOwner();
		Session session = this.entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Sale.class).setProjection(Projections.groupProperty("uuid"));

		// Inner join, so a sale with no creator never appears in the page or in the count.
		criteria.createAlias("audit.createdBy", "createdBy", JoinType.INNER_JOIN);

		// The date filter applies only when both keys are present: startDate is inclusive and
		// endDate is exclusive.
		if (filtros.containsKey("startDate") && filtros.containsKey("endDate")) {
			criteria.add(Restrictions.ge("audit.createdOn", filtros.get("startDate")));
			criteria.add(Restrictions.lt("audit.createdOn", filtros.get("endDate")));
		}

		// Case-insensitive substring match; a non-String value under "folio" throws
		// ClassCastException.
		if (!StringUtils.isEmpty((String) filtros.get("folio")))
			criteria.add(Restrictions.ilike("folio", (String) filtros.get("folio"), MatchMode.ANYWHERE));

		criteria.createAlias("owner", "owner");

		// Sales in CANCELLATION_PROCESSED are left out, and only the current owner's sales are
		// counted.
		criteria.add(Restrictions.ne("status", OperationStatus.CANCELLATION_PROCESSED));
		criteria.add(Restrictions.eq("owner.uuid", owner.getUuid()));

		// rowCount replaces the uuid grouping projection, so this runs as a plain count over the
		// filtered rows.
		Long count = ((Long) criteria.setProjection(Projections.rowCount()).uniqueResult()).longValue();

		Long numPages;

		// Rounds the page count up, e.g. count 45 with pageSize 20: 45 % 20 = 5, so 45 / 20 + 1 =
		// 3 pages.
		if (count.longValue() % pageSize == 0L) {
			numPages = Long.valueOf(count.longValue() / pageSize);
		} else {
			numPages = Long.valueOf(count.longValue() / pageSize + 1L);
		}

		// Row offset of the page, e.g. pageNumber 2 with pageSize 20 starts at row 40.
		int initPage = pageNumber * pageSize;

		// The count projection is cleared and the uuid projection is applied again, so the same
		// criteria now returns the uuids of one page, newest first.
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		criteria.setProjection(Projections.groupProperty("uuid"));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);

		PagePos<Sale> page = new PagePos<Sale>();

		// With no matches, no page query runs and an empty list is returned.
		if (count.longValue() != 0L) {
			List<String> uuids = criteria.list();
			// DISTINCT_ROOT_ENTITY merges duplicate root rows from the join, and the order is
			// applied again because an IN restriction does not keep the order of the uuid list.
			Criteria crit = session.createCriteria(Sale.class).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
			crit.createAlias("audit.createdBy", "createdBy", JoinType.INNER_JOIN);
			crit.add(Restrictions.in("uuid", uuids));
			crit.addOrder(Order.desc("audit.createdOn"));
			List<Sale> sales = crit.list();
			page.setRequest(sales);

		} else {
			page.setRequest(new ArrayList(0));
		}

		// The totals describe all matching sales, not only the ones on this page.
		page.setTotalItems(count.longValue());
		page.setTotalPages(numPages.longValue());

		return page;
	}

	@Transactional
	private OperationStatus getInvoiceStatus(Operation sale) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Invoice.class).createAlias("referencesFrom", "referencesFroms")
				.createAlias("referencesFroms.referencesFrom", "referencesFrom")
				.add(Restrictions.eq("referencesFrom.uuid", sale.getUuid()));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setProjection(Projections.projectionList().add(Projections.property("status")));
		criteria.setMaxResults(1);
		return (OperationStatus) criteria.uniqueResult();

	}

	@Override
	public Optional<Sale> get(String id) {
		// Unlike getSale, absence comes back as an empty Optional.
		return this.saleRepository.findById(UUID.fromString(id));
	}

	/**
	 * createAlias defaults to an inner join, so a sale without a place or a receiver yields null
	 * here. Each projection alias must match a SaleListDTO property name, because
	 * AliasToBeanResultTransformer fills the DTO through those names.
	 */
	@Override
	@Transactional
	public SaleListDTO getSaleDTO(UUID saleUuid) {

		Session session = this.entityManager.unwrap(Session.class);
		ProjectionList list = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("status").as("status")).add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("receiver.name").as("clientName"))
				.add(Projections.property("receiver.email").as("clientEmail"))
				.add(Projections.property("receiver.uuid").as("clientUuid"))
				.add(Projections.property("total").as("total"));

		Criteria criteria = session.createCriteria(Sale.class).createAlias("place", "place")
				.createAlias("receiver", "receiver").add(Restrictions.eq("uuid", saleUuid)).setProjection(list)
				.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class)).setMaxResults(1);

		SaleListDTO sale = (SaleListDTO) criteria.uniqueResult();

		return sale;

	}

	/**
	 * Loads every sale whose uuid is in the list. For each one it queues a FORWARD_SALE message
	 * built from the hydrated copy, then one FORWARD_INVOICE message per related operation. Each
	 * related operation is cast to Invoice, so any other subtype throws ClassCastException.
	 */
	@Override
	@Transactional
	public void localForwarding(List<UUID> list) {

		logger.info("Sale local forwarding");
		int count = 0;

		Session session = this.entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Sale.class);

		criteria.add(Restrictions.in("uuid", list));

		List<Sale> sales = criteria.list();

		if (sales != null) {
			for (Sale sale : sales) {
				Sale saleMessage = (Sale) this.operationService.getOperationHidrated(sale);

				this.messageCreatorService.createBackendMessage(saleMessage, MessageAction.FORWARD_SALE);
				try {
					// Pauses 10 ms between queued messages.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					logger.warn("Interrupt!", e);
					// Restoring the interrupt flag keeps the interruption visible to callers;
					// every later sleep in this loop then throws at once, so the remaining
					// messages are queued without the pause.
					Thread.currentThread().interrupt();
				}

				if (sale.getRelatedOperations() != null && sale.getRelatedOperations().size() > 0) {
					for (Operation operation : sale.getRelatedOperations()) {
						Invoice invoice = (Invoice) operation;
						this.messageCreatorService.createBackendMessage(invoice, MessageAction.FORWARD_INVOICE);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							logger.warn("Interrupt!", e);
							Thread.currentThread().interrupt();
						}
					}

				}
				// Running total; it counts sales, not the invoice messages queued with them.
				count++;
				logger.info(String.format("Sale messages created: %d", new Object[] { Integer.valueOf(count) }));
			}

		}

	}

	/**
	 * Same sequence of FORWARD_SALE and FORWARD_INVOICE messages as localForwarding, with the same
	 * pauses and the same cast of related operations to Invoice.
	 */
	@Override
	@Transactional
	public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
		logger.info("Sale cloud forwarding");
		int count = 0;

		Session session = this.entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Sale.class);

		criteria.add(Restrictions.in("uuid", list));

		List<Sale> sales = criteria.list();

		if (sales != null)
			for (Sale sale : sales) {
				Sale saleMessage = (Sale) this.operationService.getOperationHidrated(sale);

				this.messageCreatorService.createBackendMessage(saleMessage, MessageAction.FORWARD_SALE);
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					logger.warn("Interrupt!", e);

					Thread.currentThread().interrupt();
				}

				if (sale.getRelatedOperations() != null && sale.getRelatedOperations().size() > 0) {
					for (Operation operation : sale.getRelatedOperations()) {

						Invoice invoice = (Invoice) operation;

						this.messageCreatorService.createBackendMessage(invoice, MessageAction.FORWARD_INVOICE);
						try {
							Thread.sleep(10L);
						} catch (InterruptedException e) {
							logger.warn("Interrupt!", e);

							Thread.currentThread().interrupt();
						}
					}

				}

				count++;
				logger.info(String.format("Sale messages created: %d", new Object[] { Integer.valueOf(count) }));
			}
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}

	/**
	 * Returns at most 20 of the current owner's sales in the given enterprise whose folio contains
	 * the text, newest first, each with the status of its linked income invoice.
	 */
	@Override
	public List<SaleListDTO> searchByFolio(Enterprise enterprise, String folio) {
		User owner = this.getOwner();
		Session session = this.entityManager.unwrap(Session.class);

		ProjectionList list = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("status").as("status")).add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("receiver.name").as("clientName"))
				.add(Projections.property("receiver.email").as("clientEmail"))
				.add(Projections.property("taxPayerCode.code").as("clientCode"))
				.add(Projections.property("receiver.uuid").as("clientUuid"))
				.add(Projections.property("total").as("total"));

		Criteria criteria = session.createCriteria(Sale.class);

		// Only the creator is an inner join; place, receiver and tax payer code are outer joins,
		// so sales missing them still appear and those DTO fields stay null.
		criteria.createAlias("audit.createdBy", "createdBy", JoinType.INNER_JOIN);
		criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("taxPayerCode", "taxPayerCode", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("owner", "owner");

		// Case-insensitive match anywhere in the folio, e.g. "12" finds both "A-0012" and "1203".
		criteria.add(Restrictions.ilike("folio", folio, MatchMode.ANYWHERE));
		criteria.add(Restrictions.eq("owner.uuid", owner.getUuid()));
		criteria.add(Restrictions.eq("enterprise", enterprise));

		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setMaxResults(20);

		List<SaleListDTO> sales = criteria.list();
		if (sales == null || sales.isEmpty()) {
			return new ArrayList();
		}
		// One extra query per result, so up to 20. It takes the income-type (I) invoice that
		// references this sale through a valid reference.
		for (SaleListDTO op : sales) {
			criteria = session.createCriteria(Invoice.class)
					.createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN)
					.createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
					.add(Restrictions.eq("referencesFroms.isValid", Boolean.valueOf(true)))
					.add(Restrictions.eq("referencesFrom.uuid", op.getUuid()))
					.add(Restrictions.eq("receiptType", CTipoDeComprobante.I))
					.setProjection(Projections.projectionList().add(Projections.property("uuid").as("uuid"))
							.add(Projections.property("status").as("status")))
					.setMaxResults(1).setResultTransformer(new AliasToBeanResultTransformer(Invoice.class));
			Invoice invoice = (Invoice) criteria.uniqueResult();
			if (invoice != null) {
				op.setInvoiceStatus(invoice.getStatus());
				op.setInvoiceUuid(invoice.getUuid());
			} else {
				// A sale with no such invoice is reported with invoice status CLOSE and no invoice
				// uuid.
				op.setInvoiceStatus(OperationStatus.CLOSE);
			}
		}
		return sales;
	}

	/**
	 * Writes CANCEL through operationService.update and returns a freshly hydrated copy, so the
	 * caller sees the stored state.
	 */
	@Override
	public Operation toCancelStatus(Operation operation) {
		operation.setStatus(OperationStatus.CANCEL);
		operation = this.operationService.update(operation);
		operation = this.operationService.getOperationHidrated(operation);

		return operation;
	}

	@Override
	public Map<String, Object> validateCancelSale(Operation operation) {
		// Any refusal from isCancelable (already cancelled, or cash-out closed) is returned
		// unchanged.
		Map<String, Object> isCancelable = isCancelable(operation);
		if (!((Boolean) isCancelable.get("isSuccessful")).booleanValue()) {
			return isCancelable;
		}

		Operation operationToCancel = (Operation) isCancelable.get("operation");

		// With no invoice at all, the sale can be cancelled and no credit note is needed.
		Invoice invoice = this.invoiceService.getLastInvoiceByOperationUuid(operationToCancel.getUuid());

		if (invoice == null) {
			Map<String, Object> response = generateResponseCancel(operationToCancel);
			response.put("generateCreditNote", Boolean.valueOf(false));
			return response;
		}
		List<Invoice> invoiceERelated = this.invoiceService.getRelatedInvoiceEFromInvoice(invoice.getUuid());
		if (invoiceERelated == null) {
			invoiceERelated = new ArrayList<Invoice>();
		}
		// When the latest invoice is in its period and has no related E invoices, the invoice
		// status decides. Otherwise the sale can be cancelled but a credit note is flagged.
		if ((invoice.isInPeriod()) && (invoiceERelated.isEmpty())) {
			boolean cancelWSP = false;

			// Boolean.valueOf is true only for "true" in any letter case, so a missing config or
			// any other value leaves cancelWSP false.
			Config cancel = this.configService.getConfiguration(operationToCancel.getEnterprise(),
					"cancel_when_stamped_process");
			if (cancel != null) {
				cancelWSP = Boolean.valueOf(cancel.getValue()).booleanValue();
			}
			OperationStatus invoiceStatus = invoice.getStatus();
			// A STAMPED invoice always blocks the cancel. STAMPED_CANCEL_PROCESS blocks it unless
			// the config allows it. The status must not be null, or equals throws
			// NullPointerException.
			if (invoiceStatus.equals(OperationStatus.STAMPED)) {
				return generateResponseNotCancel();
			}
			if (invoiceStatus.equals(OperationStatus.STAMPED_CANCEL_PROCESS)) {
				if (!cancelWSP) {
					return generateResponseNotCancel();
				}
			}

			// Any other in-period status allows the cancel without a credit note, and the related
			// E list (empty here) is still returned.
			Map<String, Object> response = generateResponseCancel(operationToCancel);
			response.put("generateCreditNote", Boolean.valueOf(false));
			response.put("invoiceERelated", invoiceERelated);
			return response;
		}

		// Out of period, or with related E invoices: the sale can be cancelled, generateCreditNote
		// is true, and the caller receives those E invoices.
		Map<String, Object> response = generateResponseCancel(operationToCancel);

		response.put("generateCreditNote", Boolean.valueOf(true));
		response.put("invoiceERelated", invoiceERelated);
		return response;
	}

	/**
	 * Refusal used when a current invoice must be cancelled first; the message text is shown to
	 * the user.
	 */
	private Map<String, Object> generateResponseNotCancel() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("isSuccessful", Boolean.valueOf(false));
		response.put("msg",
				"La operación seleccionada tiene una factura vigente, para continuar primero debe cancelar la factura.");
		return response;
	}

	/**
	 * Success map that carries the hydrated operation under operationHidrated; callers add
	 * generateCreditNote and sometimes invoiceERelated.
	 */
	private Map<String, Object> generateResponseCancel(Operation operationToCancel) {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("isSuccessful", Boolean.valueOf(true));
		response.put("msg", "La operación esta lista para ser cancelada");
		response.put("operationHidrated", operationToCancel);
		return response;
	}

	@Override
	public Map<String, Object> isCancelable(Operation operation) {
		Map<String, Object> response = new HashMap<String, Object>();

		// Works on the hydrated operation, so the status and cash-out checked here come from the
		// freshly loaded operation, not the argument.
		Operation operationToCancel = this.operationService.getOperationHidrated(operation);

		if (operationToCancel.getStatus() == OperationStatus.CANCEL) {
			response.put("isSuccessful", Boolean.valueOf(false));
			response.put("msg", "La operación ya ah sido cancelada!");
			return response;
		}
		// A sale inside a closed cash-out cannot be cancelled; getCashOut() must not be null or
		// this line throws NullPointerException.
		if (operationToCancel.getCashOut().getStatus() == CashoutStatus.CLOSED) {
			response.put("isSuccessful", Boolean.valueOf(false));
			response.put("msg", "La operación seleccionada ya esta dentro de un corte de caja cerrado!");
			return response;
		}
		response.put("isSuccessful", Boolean.valueOf(true));
		response.put("msg", "La operación es cancelable");
		// validateCancelSale reads the hydrated operation back from this "operation" key.
		response.put("operation", operationToCancel);
		return response;
	}

	/**
	 * The 20 newest sales of the current owner across all places, including the place uuid; an
	 * empty result comes back as Collections.emptyList().
	 */
	@Override
	public List<SaleListDTO> getAllSaleDTO() {
		User owner = this.getOwner();
		Session session = this.entityManager.unwrap(Session.class);

		ProjectionList list = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("status").as("status")).add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("place.uuid").as("placeUuid"))
				.add(Projections.property("receiver.name").as("clientName"))
				.add(Projections.property("receiver.email").as("clientEmail"))
				.add(Projections.property("taxPayerCode.code").as("clientCode"))
				.add(Projections.property("receiver.uuid").as("clientUuid"))
				.add(Projections.property("total").as("total"));

		Criteria criteria = session.createCriteria(Sale.class);

		criteria.createAlias("audit.createdBy", "createdBy", JoinType.INNER_JOIN);
		criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("taxPayerCode", "taxPayerCode", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("owner", "owner");
		criteria.add(Restrictions.eq("owner.uuid", owner.getUuid()));

		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setMaxResults(20);

		List<SaleListDTO> sales = criteria.list();

		return (sales == null || sales.size() == 0) ? Collections.emptyList() : sales;
	}

	/**
	 * Builds a comma-separated list of the distinct payment method names of one sale, in
	 * first-seen order. The uuid must match a sale, because the result is dereferenced without a
	 * null check.
	 */
	public String getMethtods(UUID uuid) {

		Session session = this.entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Sale.class);
		criteria.createAlias("paymentMethodsDescriptions", "paymentDescriptions", JoinType.LEFT_OUTER_JOIN);
		criteria.add(Restrictions.eq("uuid", uuid));
		Sale value = (Sale) criteria.uniqueResult();
		List<String> methods = new ArrayList<>();
		// indexOf keeps only the first occurrence, e.g. Cash, Card, Cash becomes [Cash, Card].
		for (PaymentMethodsDescription desc : value.getPaymentMethodsDescriptions()) {
			if (methods.indexOf(desc.getPaymentMethod().getName()) == -1) {
				methods.add(desc.getPaymentMethod().getName());
			}
		}
		String allMethods = "";
		// The entries are distinct, so indexOf finds each entry's own position and only the last
		// one skips the comma: [Cash, Card] gives "Cash,Card", and an empty list gives "".
		for (String string : methods) {
			if (methods.indexOf(string) == methods.size()-1) {
				allMethods += string;
			}else {
				allMethods += string+",";
			}
		}
		return allMethods;
	}

	/**
	 * Shared starting point for getAllSaleListDTOOptions: the same joins and SaleListDTO
	 * projection as getAllSaleDTO, limited to the current owner, with no row limit or order.
	 */
	private Criteria baseCriteria() {
		ProjectionList list = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("status").as("status")).add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("place.uuid").as("placeUuid"))
				.add(Projections.property("receiver.name").as("clientName"))
				.add(Projections.property("receiver.email").as("clientEmail"))
				.add(Projections.property("taxPayerCode.code").as("clientCode"))
				.add(Projections.property("receiver.uuid").as("clientUuid"))
				.add(Projections.property("total").as("total"));

		User owner = this.getOwner();
		Session session = this.entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Sale.class);

		criteria.createAlias("audit.createdBy", "createdBy", JoinType.INNER_JOIN)
				.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
				.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
				.createAlias("taxPayerCode", "taxPayerCode", JoinType.LEFT_OUTER_JOIN).createAlias("owner", "owner");
		criteria.add(Restrictions.eq("owner.uuid", owner.getUuid()));

		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));
		return criteria;
	}

	/**
	 * Answers an OData listing for one place. The uuidPlace header selects the place, and
	 * grouping, ordering and search options from the query are layered on baseCriteria.
	 */
	@Override
	public List<SaleListDTO> getAllSaleListDTOOptions(HODataQuery query) throws ODataApplicationException {

		Criteria criteria = null;

		// A missing, empty or non-UUID header ends the request with an ODataApplicationException
		// carrying HTTP 400.
		String place = query.getRequest().getHeader("uuidPlace");
		if (place == null || place.isEmpty()) {
			throw new ODataApplicationException("In this query you need a uuidPlace",
					HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT,
					String.valueOf(HttpStatusCode.BAD_REQUEST.getStatusCode()));
		}

		criteria = baseCriteria();
		UUID placeUuid;
		try {
			placeUuid = UUID.fromString(place);
		} catch (IllegalArgumentException e) {
			throw new ODataApplicationException("In this query you need a valid uuidPlace",
					HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT,
					String.valueOf(HttpStatusCode.BAD_REQUEST.getStatusCode()));
		}

		criteria.add(Restrictions.eq("place.uuid",placeUuid));

		if (query != null && !query.isEmpty()) {

			ProjectionList props = Projections.projectionList();

			// Each grouped DTO name becomes a group-by on its entity path and keeps the DTO name
			// as its alias, so the transformer can still fill the DTO.
			if (query.getGroupQuery() != null) {
				for (String property : query.getGroupQuery()) {
					if (property == null || property.isEmpty())
						continue;
					props.add(Projections.alias(Projections.groupProperty(realName(property)), property));
				}
			}

			// Order properties are passed to Hibernate exactly as given, without going through
			// realName.
			if (query.getOrderQuery() != null) {
				for (PropertyOrder propertyOrder : query.getOrderQuery()) {
					if (propertyOrder.isDescending()) {
						criteria.addOrder(Order.desc(propertyOrder.getProperty()));
					} else {
						criteria.addOrder(Order.asc(propertyOrder.getProperty()));
					}
				}
			}

			// Each SearchQuery adds its condition for every searchable name. realName maps its own
			// outputs back to themselves, so running it again on each inner pass gives the same
			// path.
			if (query.getSearchable() != null) {
				for (String name : query.getSearchable()) {
					for (SearchQuery searchQuery : query.getSearchQuery()) {
						name = realName(name);
						criteria = searchQuery.valued(criteria, name);
					}
				}
			}
			
			// Grouping replaces the full projection, so only the grouped fields are filled in each
			// DTO.
			if (props.getLength() != 0) {
				criteria.setProjection(props);
			}

			criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));

			List<SaleListDTO> sales = criteria.list() == null ? Collections.emptyList() : criteria.list();
			
			
			return setMethods(sales);
		}
		// Without query options, every sale of the owner at that place is returned with the full
		// baseCriteria projection.
		criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));

		List<SaleListDTO> sales = criteria.list() == null ? Collections.emptyList() : criteria.list();
		return setMethods(sales);
	}

	/**
	 * Fills paymentMethods with one extra query per DTO; DTOs whose uuid was not projected (for
	 * example under grouping) are left without it.
	 */
	private List<SaleListDTO> setMethods(List<SaleListDTO> sales) {
		for (SaleListDTO saleListDTO : sales) {
			if (saleListDTO.getUuid() != null) {
				saleListDTO.setPaymentMethods(getMethtods(saleListDTO.getUuid()));
			}
		}
		return sales;
	}

	/**
	 * Maps a SaleListDTO alias to the entity path it is projected from, e.g. "clientName" becomes
	 * "receiver.name"; any other name, such as "folio", is returned unchanged.
	 */
	private String realName(String name) {
		switch (name) {
		case "createdOn":
			return "audit.createdOn";
		case "placeName":
			return "place.name";
		case "clientName":
			return "receiver.name";
		case "clientEmail":
			return "receiver.email";
		case "clientCode":
			return "taxPayerCode.code";
		case "clientUuid":
			return "receiver.uuid";
		default:
			return name;
		}
	}

}
