/*
 * Implements the operation service on top of a Spring Data repository and Hibernate Criteria
 * queries, the latter built on a Session unwrapped from the injected EntityManager. Most read
 * methods add left outer join aliases and touch lazy collections inside the transaction, so
 * callers can use those associations after it ends. The paginated listings share one pattern: a
 * row count, a page count rounded up, optional lists of distinct values for filters, then a
 * projected page ordered newest first. Payments on credits and buy orders are stored as
 * CreditSalePayment operations linked to their parent; after each payment the paid total is
 * recomputed and the parent is marked paid once it reaches the parent total. Credit creation and
 * cancellation also call the batch and cloud connection services in one transaction that rolls
 * back on ErrorExceptionRollback.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.cloud.service.CloudConnectionService;
import io.tellevan.UltimatePOS.controller.ResponseWrapper;
import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.BuyType;
import io.tellevan.UltimatePOS.domain.CashOrder;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.CashoutType;
import io.tellevan.UltimatePOS.domain.ChargeType;
import io.tellevan.UltimatePOS.domain.Cotization;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Deposit;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceUse;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OperationType;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.ReceiveOrder;
import io.tellevan.UltimatePOS.domain.RequestOrder;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.Waste;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.domain.dto.Operation.AccountEasyInfoDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.OperationInfoDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SaleListDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.WasteDTO;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.domain.dto.OperationItemSearchDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentCreditDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.OperationRepository;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.service.CreditAccountService;
import io.tellevan.UltimatePOS.service.OperationReferencesService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PaymentMethodService;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.WaiterTipAccount;
import io.tellevan.UltimatePOS.user.service.WaiterTipAccountService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose collaborators arrive through the setter methods below. getOwner() and
 * getUser() are not defined here and come from the parent BaseServiceImpl; several queries use
 * getOwner() to limit results to the current owner.
 */
@Service
public class OperationServiceImpl extends BaseServiceImpl implements OperationService{
	
	private static Logger logger = LoggerFactory.getLogger(OperationServiceImpl.class.getName());
	
	
	
	/**
	 * Used for lookups by id and plain saves. Every Criteria or native query goes through
	 * entityManager instead.
	 */
	private OperationRepository operationRepository;
	
	
	/**
	 * Each query method unwraps this into a Hibernate Session, because the Criteria API and
	 * createNativeQuery used here belong to the native session, not to plain JPA.
	 */
	private EntityManager entityManager;
	
	
	/**
	 * Used only by credit creation and cancellation, to obtain an access token and then validate,
	 * register or cancel the credit on the cloud side.
	 */
	private CloudConnectionService cloudConnectionService;
	
	private PaymentMethodService paymentMethodService;
	
	/**
	 * Inventory side of credit handling: processOperationRollback when a credit is created,
	 * cancelOperationRollback when it is cancelled.
	 */
	private BatchService batchService;
	
	/**
	 * Stores locally the credit account entity returned by each cloud call.
	 */
	private CreditAccountService creditAccountService;
	
	/**
	 * Saves the new tip records created in replacePaymentMethod.
	 */
	private WaiterTipAccountService waiterTipAccountService;
	
	/**
	 * Persists the reference that links a deserialized payment to its credit in
	 * savePaymentDeserializer.
	 */
	private OperationReferencesService operationReferencesService;
	
	/**
	 * Emits the UPDATE_TIP message after a waiter's tip is zeroed in replacePaymentMethod.
	 */
	private MessageCreatorService messageCreatorService;
	
	/**
	 * Setter injection: every collaborator field stays null until Spring calls these setters after
	 * construction.
	 */
	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	@Autowired
	public void setOperationRepository(OperationRepository operationRepository) {
		this.operationRepository = operationRepository;
	}
	
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	@Autowired
	public void setPaymentMethodService(PaymentMethodService paymentMethodService) {
		this.paymentMethodService = paymentMethodService;
	}
	
	@Autowired
	public void setCloudConnectionService(CloudConnectionService cloudConnectionService) {
		this.cloudConnectionService = cloudConnectionService;
	}

	@Autowired
	public void setBatchService(BatchService batchService) {
		this.batchService = batchService;
	}

	@Autowired
	public void setCreditAccountService(CreditAccountService creditAccountService) {
		this.creditAccountService = creditAccountService;
	}


	@Autowired
	public void setWaiterTipAccountService(WaiterTipAccountService waiterTipAccountService) {
		this.waiterTipAccountService = waiterTipAccountService;
	}

	@Autowired
	public void setOperationReferencesService(OperationReferencesService operationReferencesService) {
		this.operationReferencesService = operationReferencesService;
	}
	
	
	


	/**
	 * Gives a random UUID to the operation, each of its items and each payment description that
	 * lacks one, so new children have identifiers before the repository saves them; UUIDs already
	 * set are kept. If no owner is set, the current owner from getOwner() is attached. Both
	 * collections are iterated without null checks, so they must be present, even if empty.
	 */
	@Override
	public Operation save(Operation o) {
		
		if(o.getUuid()==null) {
			o.setUuid(UUID.randomUUID());
		}
		for(OperationItem item : o.getItems()) {
			if(item.getUuid()==null) {
				item.setUuid(UUID.randomUUID());
			}
		}
		for(PaymentMethodsDescription pmd : o.getPaymentMethodsDescriptions()) {
			if(pmd.getUuid()==null) {
				pmd.setUuid(UUID.randomUUID());
			}
		}
		if(o.getOwner() == null) {
			User owner = getOwner();
			o.setOwner(owner);
		}

		return operationRepository.save(o);
	}
	
	/**
	 * Saves the operation exactly as given, with no UUID or owner defaults. It joins the caller's
	 * transaction or starts one.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Operation update(Operation o) {

		return operationRepository.save(o);
	}
	
	/**
	 * Re-reads the operation by UUID. Left outer joins cover cash-out, payment descriptions,
	 * references to other operations, related operations and their payment descriptions,
	 * changelogs and receiver, so all of these stay usable once the transaction ends. When nothing
	 * matches, uniqueResult gives null.
	 */
	@Override
	@Transactional
	public Operation getOperationHidrated(Operation o) {
		Session session = entityManager.unwrap(Session.class);
		Operation newOperation = null;
		try {
		newOperation = (Operation) session.createCriteria(Operation.class)
		.add(Restrictions.eq("uuid",o.getUuid()))
		.createAlias("cashOut","cashOut",JoinType.LEFT_OUTER_JOIN)
		.createAlias("paymentMethodsDescriptions","paymentMethodsDescriptions",JoinType.LEFT_OUTER_JOIN)
		.createAlias("referencesTo","referencesTo",JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations","relatedOperations",JoinType.LEFT_OUTER_JOIN)
		.createAlias("operationChangelogs","operationChangelogs",JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations.paymentMethodsDescriptions","relatedOperationspaymentMethodsDescriptions",JoinType.LEFT_OUTER_JOIN)
		.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
		.uniqueResult();
			// size() loads the items and referencesTo collections while the session is still open.
			// The null guard makes an unknown UUID return null instead of reaching these calls.
			if(newOperation != null && newOperation.getItems() != null) {
				newOperation.getItems().size();
				newOperation.getReferencesTo().size();
			}
		}catch (Exception e) {
			// Any failure is logged and turned into a null result, so every caller has to handle
			// null.
			logger.error(e.getMessage());
			e.printStackTrace();
			logger.error("getOperationHidrated >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RETURN OPERATION NULL");
			newOperation = null;
		}

		
		
		return newOperation;
	}
	
	/**
	 * Loads the operation with the data an invoice needs: references in both directions, issuer,
	 * enterprise, receiver, taxPayerCode and cUseCfdi, plus the items and the tax regime of the
	 * register's enterprise. Everything is joined by left outer join, so missing associations come
	 * back as null.
	 */
	@Override
	@Transactional
	public Operation getOperationForInvoice(Operation o) {
		Session session = entityManager.unwrap(Session.class);
		Operation newOperation = null;
		try {
			newOperation= (Operation) session.createCriteria(Operation.class)
					.add(Restrictions.eq("uuid", o.getUuid()))
					.createAlias("cashOut", "cashOut", JoinType.LEFT_OUTER_JOIN)
					.createAlias("relatedOperations", "relatedOperations", JoinType.LEFT_OUTER_JOIN)
					.createAlias("operationChangelogs", "operationChangelogs", JoinType.LEFT_OUTER_JOIN)
					.createAlias("paymentMethodsDescriptions", "paymentMethodsDescriptions", JoinType.LEFT_OUTER_JOIN)
					.createAlias("referencesTo","referencesTo",JoinType.LEFT_OUTER_JOIN)
					.createAlias("referencesFrom","referencesFrom",JoinType.LEFT_OUTER_JOIN)
					.createAlias("issuer","issuer",JoinType.LEFT_OUTER_JOIN)
					.createAlias("enterprise","enterprise",JoinType.LEFT_OUTER_JOIN)
					.createAlias("receiver","receiver",JoinType.LEFT_OUTER_JOIN)
					.createAlias("taxPayerCode","taxPayerCode",JoinType.LEFT_OUTER_JOIN)
					.createAlias("cUseCfdi","cUseCfdi",JoinType.LEFT_OUTER_JOIN)
					.uniqueResult();
			// There is no null check on this line. When no operation matches, the exception it
			// throws is caught below, and the method returns null just as it does for any other
			// error.
			newOperation.getItems().size();

			// The register may be null, but when it exists its place and enterprise are
			// dereferenced without checks. Reading the name loads the lazy tax regime before the
			// session closes.
			if(newOperation.getRegister() != null && newOperation.getRegister().getPlace().getEnterprise().getTaxRegime() != null) {
				newOperation.getRegister().getPlace().getEnterprise().getTaxRegime().getName();
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			logger.error("getOperationForInvoice >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RETURN OPERATION NULL");	
			newOperation = null;
		}
		
		
		return newOperation;
	}
	
	/**
	 * Fetches by UUID with cash-out, payment descriptions, issuer and receiver joined, then loads
	 * the items and related operations. An unknown UUID or any other error is logged and gives
	 * null.
	 */
	@Override
	@Transactional
	public Operation getOperationWithRelatedOperation(Operation operation) {
		Session session = entityManager.unwrap(Session.class);
		Operation newOperation = null;
		try {
			newOperation= (Operation) session.createCriteria(Operation.class)
					.add(Restrictions.eq("uuid", operation.getUuid()))
					.createAlias("cashOut", "cashOut", JoinType.LEFT_OUTER_JOIN)
					.createAlias("paymentMethodsDescriptions", "paymentMethodsDescriptions", JoinType.LEFT_OUTER_JOIN)
					.createAlias("issuer","issuer",JoinType.LEFT_OUTER_JOIN)
					.createAlias("receiver","receiver",JoinType.LEFT_OUTER_JOIN)
					.uniqueResult();
			newOperation.getItems().size();
			newOperation.getRelatedOperations().size();
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			logger.error("getOperationWithRelatedOperation >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RETURN OPERATION NULL");	
			newOperation = null;
		}
		return newOperation;
	}
	
	/**
	 * operationId must be the text form of a UUID; UUID.fromString throws IllegalArgumentException
	 * for any other text. The delete is not limited to the current owner.
	 */
	@Override
	public void delete(String operationId) {
		
		operationRepository.deleteById(UUID.fromString(operationId));
	}

	/**
	 * Returns null, not an empty Optional, when no row has this id. The lookup is not limited to
	 * the current owner, unlike getAll and getOperationByFolio.
	 */
	@Override
	public Operation getOperation(String itemId) {
		
		return operationRepository.findById(UUID.fromString(itemId)).orElse(null);
	}
	
	/**
	 * Only operations whose owner is the current owner are returned.
	 */
	@Override
	public Iterable<Operation> getAll() {
		
		User owner = getOwner();
		return operationRepository.findByOwner(owner);
	}
	
	/**
	 * The folio lookup is limited to the current owner. Inside the transaction it touches the
	 * creator's username and the receiver's getBreakdownIepss, so those lazy references are loaded
	 * before the operation leaves the session.
	 */
	@Override
	@Transactional
	public Operation getOperationByFolio(String folio) {
		
		User owner = getOwner();
		Operation operation = operationRepository.findByFolioAndOwner(folio, owner).orElse(null);
		if(operation != null) {
			// The result of isEmpty() is thrown away; the call is there only to load the creator.
			// The creator's username must be non-null when a creator exists.
			if(operation.getAudit().getCreatedBy() != null)
				operation.getAudit().getCreatedBy().getUsername().isEmpty();
			if(operation.getReceiver() != null)
				operation.getReceiver().getBreakdownIepss();
		}
		return operation;
	}
	
	/**
	 * Persists an operation that arrived in a message. The owner must already be set, because no
	 * getOwner() default is applied here. If a row with the same UUID exists, its stored
	 * referencesFrom and referencesTo are copied onto the incoming object, so the save keeps the
	 * stored references instead of the ones the message carried.
	 */
	@Override
	public Operation saveObjectFromMessage(Operation operation) {

		if(operation.getOwner() == null) {
			throw new IllegalArgumentException(String.format("The provided operation doesn't have an owner <operationId>: %s", operation.getUuid()));
		}
		Operation op = operationRepository.findById(operation.getUuid()).orElse(null);
		if(op!=null) {
			operation.setReferencesFrom(op.getReferencesFrom());
			operation.setReferencesTo(op.getReferencesTo());
		}
		return operationRepository.save(operation);
	}

	@Override
	public Optional<Operation> get(String id) {
		return operationRepository.findById(UUID.fromString(id));
	}
	
	/**
	 * Turns the operationType filter into the entity classes a listing may return: one class each
	 * for CASHORDER, COTIZATION, CREDIT or SALE, and all four for ALL. Any other type, or a map
	 * without operationType, gives an empty list. The value under that key must be an
	 * OperationType, or the cast throws.
	 */
	public List<Class> getBaseClass(Map<String, Object> filtros) {
		List<Class> theClasses  = new ArrayList<>();

		if (filtros.containsKey("operationType")) {
			OperationType theType = (OperationType) filtros.get("operationType");

			if (theType == OperationType.CASHORDER) {
				theClasses.add(CashOrder.class);
			} else if (theType == OperationType.COTIZATION) {
				theClasses.add(Cotization.class);
			}else if (theType == OperationType.CREDIT) {
				theClasses.add(Credit.class);
			}else if (theType == OperationType.SALE) {
				theClasses.add(Sale.class);
			}else if (theType == OperationType.ALL) {
				theClasses.add(CashOrder.class);
				theClasses.add(Cotization.class);
				theClasses.add(Credit.class);
				theClasses.add(Sale.class);
			}
		}
		return theClasses;
	}

	/**
	 * Pages operations of the classes chosen by getBaseClass that belong to the current owner. A
	 * detached subquery selects the UUIDs that match the date, folio, status and owner filters.
	 * The outer criteria counts the operations whose UUID is in that set, then loads one page of
	 * them, newest first, with the receiver joined. Zero-based pageNumber and positive pageSize
	 * are expected.
	 */
	@Override
	@Transactional
	public PagePos<Operation> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {


		User owner = getOwner();

		Session session = entityManager.unwrap(Session.class);
		List<Class> theClasses = this.getBaseClass(filtros);

		DetachedCriteria dc = DetachedCriteria.forClass(Operation.class, "operation");
		dc.add(Restrictions.in("operation.class",theClasses));

		// Grouping by uuid makes the subquery yield each matching operation once, even where the
		// createdBy join could repeat it.
		dc.setProjection(Projections.groupProperty("uuid"));	
		
		dc.createAlias("audit.createdBy", "createdBy", JoinType.INNER_JOIN);
		
		// Both bounds must be present for the date filter to apply. The start is inclusive and the
		// end exclusive, so a row created exactly at endDate is left out. A single bound on its
		// own is ignored.
		if (filtros.containsKey("startDate") && filtros.containsKey("endDate")) {
			dc.add(Restrictions.ge("audit.createdOn",filtros.get("startDate")));
			dc.add(Restrictions.lt("audit.createdOn",filtros.get("endDate")));
		}
		
		// The folio matches case-insensitively anywhere in the stored value. A missing or empty
		// folio adds no filter; a value that is not a String would fail the cast.
		if(!StringUtils.isEmpty((String) filtros.get("folio")))
			dc.add( Restrictions.ilike("folio", (String) filtros.get("folio"), MatchMode.ANYWHERE) );
		
		// OperationStatus.ALL means no status filter at all.
		if (filtros.containsKey("operationStatus") && (OperationStatus) filtros.get("operationStatus") != OperationStatus.ALL) {
			dc.add(Restrictions.eq("status", filtros.get("operationStatus")));
		}
		
		// The owner restriction sits in the subquery only. The outer query is limited to the owner
		// through the UUID in-restriction.
		dc.createAlias("owner", "owner");
		dc.add(Restrictions.eq("owner.uuid",owner.getUuid()));

		Criteria criteria5 = session.createCriteria(Operation.class, "operation");
		criteria5.add(Restrictions.in("operation.class",theClasses));
		
		criteria5.createAlias("audit.createdBy", "createdBy", JoinType.LEFT_OUTER_JOIN);
		// Payment descriptions are loaded by a separate select rather than joined. The first/max
		// result limits below therefore count operations, not joined rows.
		criteria5.setFetchMode("paymentMethodsDescriptions", FetchMode.SELECT);
		criteria5.add( Property.forName("uuid").in(dc));
		Long count = (Long) criteria5.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		// The page count rounds up: 25 rows with pageSize 10 give 3 pages, and 20 rows give 2. A
		// pageSize of 0 would divide by zero here.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}

		// pageNumber is zero-based: page 2 with size 10 starts at row 20.
		int initPage = pageNumber * pageSize;
		// Removing the row-count projection turns the same criteria back into an entity query. The
		// restrictions and the createdBy alias added before still apply.
		criteria5.setProjection(null);
		// The second transformer replaces the first. DISTINCT_ROOT_ENTITY keeps one entry per
		// operation even when joins repeat it.
		criteria5.setResultTransformer(DetachedCriteria.ROOT_ENTITY);
		// DISTINCT_ROOT_ENTITY replaces the ROOT_ENTITY just set. It keeps one entry per
		// operation.
		criteria5.setResultTransformer(DetachedCriteria.DISTINCT_ROOT_ENTITY);
		criteria5.addOrder(Order.desc("audit.createdOn"));
		criteria5.createAlias("receiver","receiver",JoinType.LEFT_OUTER_JOIN);
		criteria5.setFirstResult(initPage);
		criteria5.setMaxResults(pageSize);

		// With no matching rows the page query is skipped. The empty page reports 0 items and 0
		// pages.
		if (count != 0) {
			PagePos<Operation> page = new PagePos<Operation>();

			List<Operation> results = criteria5.list();
			// Loads each operation's payment descriptions inside the transaction, since the
			// criteria fetches them with separate selects.
			for(Operation op : results) {
				op.getPaymentMethodsDescriptions().size();
			}

			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);

			return page;
		} else {

			PagePos<Operation> page = new PagePos<Operation>();
			page.setRequest(new ArrayList<Operation>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);

			return page;
		}


	}
	
	/**
	 * Loads by id and touches the receiver inside the transaction. The receiver must be non-null
	 * whenever the operation exists, because it is dereferenced without a check.
	 */
	@Override
	@Transactional
	public Operation getOperationWithReceiver(String operationId) {
		
		Operation operation = operationRepository.findById(UUID.fromString(operationId)).orElse(null);
		if(operation != null) {
			operation.getReceiver().getBreakdownIepss();
		}
		return operation;
	}

	/**
	 * Returns the operations whose parentOperation is the given one, oldest first, with payment
	 * descriptions joined. DISTINCT_ROOT_ENTITY removes the duplicates that the collection join
	 * produces. getTotalCreditBuyOrder sums over this list.
	 */
	@Override
	@Transactional
	public List<Operation> getRelatedOperations(Operation operation) {

		Session session = entityManager.unwrap(Session.class);


		Criteria crit = session.createCriteria(Operation.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethodsDescriptions", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("parentOperation", operation))
		.addOrder(Order.asc("audit.createdOn")).setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		
		return crit.list();
	}

	/**
	 * Finds the operations that the given one references. Each candidate's referencesFrom rows are
	 * joined to the operation on the other end, and that operation must have the given UUID.
	 * Unlike getPaidsForOperation, the reference's isValid flag is not checked. getTotalCredit
	 * sums the payments of these operations.
	 */
	@Override
	@Transactional
	public List<Operation> getReferencesFrom(Operation operation) {

		Session session = entityManager.unwrap(Session.class);


		Criteria crit = session.createCriteria(Operation.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethodsDescriptions", JoinType.LEFT_OUTER_JOIN)
				.createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN)
				.createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("referencesFrom.uuid", operation.getUuid()))
				.addOrder(Order.asc("audit.createdOn")).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return crit.list();
	}
	
	/**
	 * Same as getRelatedOperations, but only CreditSalePayment children are considered.
	 */
	@Override
	@Transactional
	public List<Operation> getRelatedPayments(Operation operation) {

		Session session = entityManager.unwrap(Session.class);


		Criteria crit = session.createCriteria(CreditSalePayment.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethodsDescriptions", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("parentOperation", operation))
		.addOrder(Order.asc("audit.createdOn")).setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		
		List<Operation> operations = crit.list();
		return operations;
	}
	
	/**
	 * Outstanding balance: the operation total minus the payment sum that
	 * getPaymentAmount(Operation) computes in memory. Example: total 100 with payments of 30 and
	 * 20 gives 50. A null total would throw.
	 */
	@Override
	@Transactional
	public BigDecimal getDebitBalance(Operation operation) {
		
		BigDecimal totalOperation = operation.getTotal() ;
		BigDecimal totalPayments = getPaymentAmount(operation);
		
		return totalOperation.subtract(totalPayments);
	}
	
	/**
	 * Builds an unsaved Sale from another operation. Bean properties are copied, then identity,
	 * audit, status (CLOSE), register, place, folio, parent and cash-out are reset. The payments
	 * made through CreditSalePayment children of the origin are gathered into the sale's own
	 * payment descriptions. The caller has to save the returned sale.
	 */
	@Override
	@Transactional
	public Sale toSale(Operation origin,CashOut currentCashout) {
		Sale sale = new Sale();		
		
		// copyProperties copies every property that both classes expose through getters and
		// setters, including the items. The fields set on the following lines override the copied
		// values.
		BeanUtils.copyProperties(origin, sale);
		sale.setParentOperation(null);
		sale.setCashOut(currentCashout);
		sale.setPaymentMethodsDescriptions(new HashSet<PaymentMethodsDescription>());
		sale.setRelatedOperations(new HashSet<Operation>());
		sale.setStatus(OperationStatus.CLOSE);
		sale.setAudit(new Audit());
		sale.setUuid(UUID.randomUUID());
		sale.setRegister(null);
		sale.setPlace(null);
		sale.setFolio(null);
		// Collects the new descriptions. Lookup uses the source description's hashCode, while
		// storage uses the new description's hashCode, so sources add up into one entry only where
		// those hashes agree.
		Map<Integer, PaymentMethodsDescription> paymenthMethods = new HashMap<Integer, PaymentMethodsDescription>();
		
		// Clearing the item UUIDs lets save() assign new ones, and each item is pointed at the
		// sale so it is persisted as the sale's child.
		for(OperationItem item : sale.getItems()) {
			item.setUuid(null);
			item.setOperation(sale);
		}
		
		// Only CreditSalePayment children count as payments. Any other related operation is
		// skipped.
		for(Operation op : origin.getRelatedOperations() ) {
			if(op instanceof CreditSalePayment) {
				for(PaymentMethodsDescription pmd : op.getPaymentMethodsDescriptions()) {
					PaymentMethodsDescription newPaymentMethod = null;
					if(paymenthMethods.containsKey(pmd.hashCode())) {
						newPaymentMethod = paymenthMethods.get(pmd.hashCode());
					}else {
						// A new description keeps the source's payment method and reference,
						// belongs to the sale, and starts at zero so the next step can add to it.
						newPaymentMethod = new PaymentMethodsDescription();
						newPaymentMethod.setAmount(BigDecimal.ZERO);
						newPaymentMethod.setReference(pmd.getReference());
						newPaymentMethod.setOperation(sale);
						newPaymentMethod.setPaymentMethod(pmd.getPaymentMethod());
						newPaymentMethod.setUuid(UUID.randomUUID());
					}
					// Each source amount is added. Example: two matching entries of 30 and 20
					// become one description of 50.
					newPaymentMethod.setAmount(newPaymentMethod.getAmount().add(pmd.getAmount()));
					paymenthMethods.put(newPaymentMethod.hashCode(), newPaymentMethod);
				}
			}
		}
		
		sale.setPaymentMethodsDescriptions(new HashSet<PaymentMethodsDescription>(paymenthMethods.values()));
		
		return sale;
	}
	
	/**
	 * Sums in the database the amounts of every payment description owned by a CreditSalePayment
	 * whose parent has this UUID. SQL SUM over no rows yields null, so with no payments the result
	 * is null rather than the initial zero. The UUID text must be valid.
	 */
	@Override
	@Transactional
	public BigDecimal getPaymentAmount(String operation_uuid) {
		Session session = entityManager.unwrap(Session.class);
		
		DetachedCriteria dtCriteria = DetachedCriteria.forClass(CreditSalePayment.class)
				.add(Restrictions.eq("parentOperation.uuid", UUID.fromString(operation_uuid)))
				.setProjection(Projections.id());
		
		Criteria crit = session.createCriteria(PaymentMethodsDescription.class)
				.add(Property.forName("operation").in(dtCriteria))
				.setProjection(Projections.sum("amount"));
				BigDecimal result = BigDecimal.ZERO;
				try {
					result =(BigDecimal) crit
							.uniqueResult();
				} catch (HibernateException e){
					logger.error(e.getMessage());
					throw e;
				}
		return result;
	}
	
	/**
	 * In-memory counterpart of the query above. It walks the related operations already loaded on
	 * the entity and adds every description amount of each CreditSalePayment, starting from zero,
	 * so no payments gives 0.
	 */
	@Override
	@Transactional
	public BigDecimal getPaymentAmount(Operation operation) {
		BigDecimal paymentsAmount = BigDecimal.ZERO;
		for(Operation relatedOperation : operation.getRelatedOperations()) {
			if(relatedOperation instanceof CreditSalePayment) {
				for(PaymentMethodsDescription pmd : relatedOperation.getPaymentMethodsDescriptions()) {
					paymentsAmount = paymentsAmount.add(pmd.getAmount());
				}
			}
		}
		return paymentsAmount;
	}

	/**
	 * Lists the sales of the closed PARTIAL cash-outs grouped under the given general cash-out.
	 * Only sales with status CLOSE and a non-zero total are kept. Each row is projected into an
	 * OperationDTO with uuid, subTotal, total, folio and discount.
	 */
	@Override
	@Transactional
	public List<OperationDTO> getOperationsResume(CashOut cashOut) {
		Session session = entityManager.unwrap(Session.class);
		
		
		// Subquery selecting the ids of closed partial cash-outs whose generalCashOut is the one
		// passed in.
		DetachedCriteria criteria = DetachedCriteria.forClass(CashOut.class)
				.add(Restrictions.eq("status", CashoutStatus.CLOSED))
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("generalCashOut", cashOut))
				.setProjection(Projections.id());
		
		List<OperationStatus> statuses = new ArrayList<OperationStatus>();
		statuses.add(OperationStatus.CLOSE);
		
		Criteria crit = session.createCriteria(Sale.class)
				.add(Property.forName("cashOut.uuid").in(criteria))
				.add(Restrictions.ne("total", BigDecimal.ZERO))
				.add(Restrictions.in("status",statuses))
				.setProjection(Projections.projectionList()
						.add(Projections.property("uuid").as("uuid"))
						.add(Projections.property("subTotal").as("subTotal"))
						.add(Projections.property("total").as("total"))
						.add(Projections.property("folio").as("folio"))
						.add(Projections.property("discount").as("discount"))
						).setResultTransformer(new AliasToBeanResultTransformer(OperationDTO.class));
				List<OperationDTO> operations = crit.list();
				return operations;
	}


	/**
	 * Returns one operation whose receiver has the GENERAL_PUBLIC invoice use, or null if there is
	 * none. The query has no ordering, so which matching operation comes back is not defined.
	 */
	@Override
	@Transactional
	public Operation getOperationForGlobalInvoice() {
		Session session = entityManager.unwrap(Session.class);

		Criteria crit = session.createCriteria(Operation.class)
				.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
				.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("receiver.invoiceUse",InvoiceUse.GENERAL_PUBLIC))
		        .setMaxResults(1);
		
		Operation operation =  (Operation) crit.uniqueResult();
		
		// If nothing matched or the operation has no register, this step is skipped. Touching the
		// SAT code loads the tax regime before the session closes.
		if(operation != null && operation.getRegister() != null && operation.getRegister().getPlace().getEnterprise().getTaxRegime() != null) {
			operation.getRegister().getPlace().getEnterprise().getTaxRegime().getSatCode();
		}
		return operation;
	}

	/**
	 * Newest STAMPED invoice whose parentOperation has the given UUID, or null. The status and
	 * parent aliases narrow the result, and ordering by creation date with max one row makes it
	 * the latest.
	 */
	@Override
	@Transactional
	public Invoice getStampedOperation(UUID operationUUID) {
		Session session = entityManager.unwrap(Session.class);

		Criteria crit = session.createCriteria(Invoice.class)
		.createAlias("parentOperation", "op")
		.add(Restrictions.eq("op.uuid", operationUUID))
		.add(Restrictions.eq("status", OperationStatus.STAMPED))
		.addOrder(Order.desc("audit.createdOn"))
		.setMaxResults(1);

		
		Invoice invoice =  (Invoice) crit.uniqueResult();
		return invoice;
	}
	
	@Override
	@Transactional
	public Invoice getGlobalStampedOperation(UUID operationUUID) {
		Session session = entityManager.unwrap(Session.class);

		Criteria crit = session.createCriteria(Invoice.class)
		.createAlias("globalCashout", "gc")
		.add(Restrictions.eq("receiptType", CTipoDeComprobante.I))
		.add(Restrictions.eq("status", OperationStatus.STAMPED))
		.add(Restrictions.eq("gc.uuid", operationUUID))
		.addOrder(Order.desc("audit.createdOn"))
		.setMaxResults(1);
		
		return (Invoice) crit.uniqueResult();
	}
	
	/**
	 * Loads a Deposit by UUID with cash-out, changelogs, payment descriptions and items joined.
	 * Returns null when none exists.
	 */
	@Override
	@Transactional
	public Deposit getDepositHidrated(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(Deposit.class)
		.add(Restrictions.eq("uuid",uuid))
		.createAlias("cashOut","cashOut",JoinType.LEFT_OUTER_JOIN)
		.createAlias("operationChangelogs","operationChangelogs",JoinType.LEFT_OUTER_JOIN)
		.createAlias("paymentMethodsDescriptions","paymentMethodsDescriptions",JoinType.LEFT_OUTER_JOIN)
		.createAlias("items","items",JoinType.LEFT_OUTER_JOIN); 
		
		
		Deposit deposit = (Deposit) crit.uniqueResult();
		return deposit;
	}
	
	/**
	 * Loads a Withdrawal like getDepositHidrated, with its place joined as well.
	 */
	@Override
	@Transactional
	public Withdrawal getWithdrawalHidrated(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(Withdrawal.class)
		.add(Restrictions.eq("uuid",uuid))
		.createAlias("cashOut","cashOut",JoinType.LEFT_OUTER_JOIN)
		.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
		.createAlias("operationChangelogs","operationChangelogs",JoinType.LEFT_OUTER_JOIN)
		.createAlias("paymentMethodsDescriptions","paymentMethodsDescriptions",JoinType.LEFT_OUTER_JOIN)
		.createAlias("items","items",JoinType.LEFT_OUTER_JOIN); 
		
		
		Withdrawal withdrawal = (Withdrawal) crit.uniqueResult();
		return withdrawal;
	}
	
	/**
	 * Loads a Cotization with cash-out, changelogs, items and receiver joined. Payment
	 * descriptions are not joined.
	 */
	@Override
	@Transactional
	public Cotization getCotizationHidrated(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(Cotization.class)
		.add(Restrictions.eq("uuid",uuid))
		.createAlias("cashOut","cashOut",JoinType.LEFT_OUTER_JOIN)
		.createAlias("operationChangelogs","operationChangelogs",JoinType.LEFT_OUTER_JOIN)
		.createAlias("items","items",JoinType.LEFT_OUTER_JOIN)
		.createAlias("receiver","receiver",JoinType.LEFT_OUTER_JOIN); 
		
		
		Cotization cotization = (Cotization) crit.uniqueResult();
		return cotization;
	}

	@Override
	@Transactional
	public Invoice getStampedInvoiceByCashOut(UUID uuid) {
		
		Session session = entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(Invoice.class)
		.createAlias("globalCashout", "globalCashout", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("globalCashout.uuid",uuid))
		.add(Restrictions.eq("status", OperationStatus.STAMPED))
		.add(Restrictions.eq("receiptType", CTipoDeComprobante.I))
		.addOrder(Order.desc("audit.createdOn"))
		.setMaxResults(1);
		
		Invoice invoice =  (Invoice) crit.uniqueResult();
		return invoice;
	}
	
	/**
	 * Newest invoice of any status and receipt type for the given global cash-out.
	 */
	@Override
	@Transactional
	public Invoice getInvoiceByCashOut(UUID uuid) {
		
		Session session = entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(Invoice.class)
		.createAlias("globalCashout", "globalCashout", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("globalCashout.uuid",uuid))
		.addOrder(Order.desc("audit.createdOn"))
		.setMaxResults(1);

		
		Invoice invoice =  (Invoice) crit.uniqueResult();
		return invoice;
	}
	


	/**
	 * Newest invoice whose parentOperation is this operation, whatever its status.
	 */
	@Override
	@Transactional
	public Invoice getLastInvoice(Operation operation) {

		Session session = entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(Invoice.class).add(Restrictions.eq("parentOperation", operation))
				.addOrder(Order.desc("audit.createdOn")).setMaxResults(1);
		Invoice invoice = (Invoice) crit.uniqueResult();
		return invoice;

	}

	/**
	 * Sets an empty projection list and maps the rows into OperationDTO. It runs outside any
	 * transaction of its own.
	 */
	@Override
	public List<OperationDTO> getOperationWithType() {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList list = Projections.projectionList();
		
		Criteria crit = session.createCriteria(Operation.class);
		crit.setProjection(list);
		crit.setResultTransformer(new AliasToBeanResultTransformer(OperationDTO.class));

		return crit.list();
	}

	/**
	 * Limits the query to one subclass through the class discriminator. The caller then adds
	 * aliases, restrictions and projections through function. The value function returns is
	 * ignored, so it must change the criteria it receives. The rows come out as maps only if
	 * function sets a map result transformer.
	 */
	@Override
	public List<Map<?, ?>> getOperationWithSubClassAndRestirctions(Class<?> theClass,
			Function<Criteria, Criteria> function) {
		Session session = entityManager.unwrap(Session.class);

		Criteria crit = session.createCriteria(Operation.class)
				.add(Restrictions.eq("class", theClass));

		function.apply(crit);
		List<Map<?, ?>> opList = crit.list();
		return opList;
	}

	/**
	 * Closed operations that have a commission agent, from every owner; the query has no owner
	 * restriction.
	 */
	@Override
	@Transactional
	public
	List<Operation> getOperationWithCommissionAgents() {
		
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Operation.class)
		.createAlias("comissionAgent", "comissionAgent", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("status", OperationStatus.CLOSE))
		.add(Restrictions.isNotNull("comissionAgent"));
		
		List<Operation> list = criteria.list();
		
		return list;
    }

	
	/**
	 * Loads a transfer order by UUID with its parent operation and warehouse joined, or null.
	 */
	@Override
	@Transactional
	public TransferOrder getTransferHidrated(UUID transferUuid) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(TransferOrder.class)
		.createAlias("parentOperation", "parentOperation", JoinType.LEFT_OUTER_JOIN)
		.createAlias("warehouse", "warehouse", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("uuid",transferUuid)).setMaxResults(1);
		TransferOrder transferOrder =(TransferOrder) criteria.uniqueResult();
		
		return transferOrder;
	}
	
	/**
	 * Loads a request order by UUID with its place joined, or null.
	 */
	@Override
	@Transactional
	public RequestOrder getRequestOrder(UUID requestOrderUuid) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(RequestOrder.class)
		.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("uuid",requestOrderUuid))
		.setMaxResults(1);
		RequestOrder requestOrder =(RequestOrder) criteria.uniqueResult();
		
		return requestOrder;
	}


	/**
	 * Finds a buy order by UUID within one enterprise, with receiver and related operations
	 * joined. A UUID that belongs to another enterprise gives null.
	 */
	@Override
	public BuyOrder getBuyOrder(UUID buyOrderUuid,UUID enterprise) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(BuyOrder.class)
		.createAlias("enterprise", "enterprise",JoinType.LEFT_OUTER_JOIN)
		.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations", "relatedOperations", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("uuid",buyOrderUuid))
		.add(Restrictions.eq("enterprise.uuid",enterprise))
		.setMaxResults(1);
		BuyOrder requestOrder =(BuyOrder) criteria.uniqueResult();

		return requestOrder;
	}


	/**
	 * Finds a credit by UUID within one enterprise, with receiver and related operations joined.
	 * Returns null if none matches.
	 */
	@Override
	public Credit getCredit(UUID CreditUUID,UUID enterprise) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Credit.class)
		.createAlias("enterprise", "enterprise",JoinType.LEFT_OUTER_JOIN)
		.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations", "relatedOperations", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("uuid",CreditUUID))
		.add(Restrictions.eq("enterprise.uuid",enterprise))
		.setMaxResults(1);
		Credit Credit = (Credit) criteria.uniqueResult();

		return Credit;
	}


	/**
	 * Runs a criteria on OperationItem that function fills in. To produce OperationItemSearchDTO
	 * rows, function has to set the projection and result transformer itself.
	 */
	@Override
	public List<OperationItemSearchDTO> getTransferItems(Class<?> theClass, Function<Criteria, Criteria> function) {
		Session session = entityManager.unwrap(Session.class);
		
		Criteria crit = session.createCriteria(OperationItem.class);
		
		function.apply(crit);
		
		List<OperationItemSearchDTO> transferItems = crit.list();
		
		return transferItems;
	}


	/**
	 * First ReceiveOrder whose parentOperation has the given UUID. addCreditSalePayment(BuyOrder)
	 * falls back to it when the buy order's own total is null.
	 */
	@Override
	public Operation getReceivedOrderByParentOperation(UUID parentUuid) {

		
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(ReceiveOrder.class)
		.createAlias("parentOperation", "parent",JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("parent.uuid",parentUuid))
		.setMaxResults(1);
		Operation operation = (Operation) criteria.uniqueResult();

		return operation;
		
	}



	/**
	 * Counts operations of theClass for a movement search. The filters are providers, buy type, a
	 * place filter and status set chosen by typeView, and a folio substring. Each typeView offers
	 * only certain status flags; flags outside that set are ignored. When no offered flag is set,
	 * no status filter is added.
	 */
	@Override
	public Long getTotalRows(SearchMovementOperationDTO filters,Class theClass) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(theClass);
			
		// Providers are matched against receiver UUIDs, so each string must parse as a UUID.
		if (filters.getProviderList() != null && !filters.getProviderList().isEmpty()) {

			List<UUID> uuids = new ArrayList<>();
			filters.getProviderList().forEach(pl -> {
				uuids.add(UUID.fromString(pl));
			});
			criteria.add(Restrictions.in("receiver.uuid", uuids));
		}

		List<OperationStatus> statusList = new ArrayList<OperationStatus>();
		StatusDTO statusDTO = filters.getStatus();
		
		if (filters.getBuyType() != null) {
			criteria.add(Restrictions.eq("buyType", filters.getBuyType()));
		}
		 
		// typeView decides which place filter applies and which status flags are read. An empty or
		// unrecognized value leaves only the provider, buy type and folio filters.
		if(!StringUtils.isEmpty(filters.getTypeView())) {
            if(filters.getTypeView().equals("send")) {
                // 'send': optional list of origin places; the statuses offered are CREATE, CANCEL,
                // SENT and RECEIVED.
                if(filters.getPlaceList() != null && !filters.getPlaceList().isEmpty()) {
					
					List<UUID> uuids = new ArrayList<>(); 
					filters.getPlaceList().forEach(
						pl->uuids.add(UUID.fromString(pl))
					);
            	    criteria.add(Restrictions.in("place.uuid", uuids));
            	}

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
            }else if(filters.getTypeView().equals("receive")) {
				
				// 'receive': the given place is the destination auxPlace, and CREATE is not
				// offered. filters.getPlace() must be a valid UUID.
				criteria.add(Restrictions.eq("auxPlace.uuid", UUID.fromString(filters.getPlace())));

				if (statusDTO.isCANCEL()) {
					statusList.add(OperationStatus.CANCEL);
				}
				if (statusDTO.isSENT()) {
					statusList.add(OperationStatus.SENT);
				}
				if (statusDTO.isRECEIVED()) {
					statusList.add(OperationStatus.RECEIVED);
				}				
            }else if(filters.getTypeView().equals("request")) {
				
				// 'request': operations whose own place is the given one; PROCESSED is offered
				// instead of RECEIVED.
				criteria.add(Restrictions.eq("place.uuid", UUID.fromString(filters.getPlace())));

				if (statusDTO.isCREATE()) {
					statusList.add(OperationStatus.CREATE);
				}
				if (statusDTO.isCANCEL()) {
					statusList.add(OperationStatus.CANCEL);
				}
				if (statusDTO.isSENT()) {
					statusList.add(OperationStatus.SENT);
				}
				if (statusDTO.isPROCESSED()) {
					statusList.add(OperationStatus.PROCESSED);
				}				
            }else if(filters.getTypeView().equals("requisition")) {

				// 'requisition': operations from every place except the given one. CANCEL, SENT
				// and PROCESSED are offered.
				criteria.add(Restrictions.ne("place.uuid", UUID.fromString(filters.getPlace())));

				if (statusDTO.isCANCEL()) {
					statusList.add(OperationStatus.CANCEL);
				}
				if (statusDTO.isSENT()) {
					statusList.add(OperationStatus.SENT);
				}
				if (statusDTO.isPROCESSED()) {
					statusList.add(OperationStatus.PROCESSED);
				}		
            }else if(filters.getTypeView().equals("buy")) {
				 
				// 'buy': no place filter; PAID is offered in addition to the 'send' statuses.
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
			}else if(filters.getTypeView().equals("paid")) {

				// 'paid': statuses RECEIVED and PAID. The charge-type filter applies only when
				// PAID is selected. The place list applies whatever the flags are.
				if (statusDTO.isRECEIVED()) {
					statusList.add(OperationStatus.RECEIVED);
				}
				if (statusDTO.isPAID()) {
					statusList.add(OperationStatus.PAID);
					
					//Filtro de tipos de cargos
					List<String> tipoCargosList = filters.getTipoCargo();
					if(tipoCargosList != null && !tipoCargosList.isEmpty()) {
						criteria.add(Restrictions.in("chargeType", tipoCargosList));						
					}
				}
				//Filtro de lugares
				if(filters.getPlaceList() != null && !filters.getPlaceList().isEmpty()) {
					
					List<UUID> uuids = new ArrayList<>(); 
					filters.getPlaceList().forEach(
						pl->uuids.add(UUID.fromString(pl))
					);
            	    criteria.add(Restrictions.in("place.uuid", uuids));
            	}
            	
            }
		}

		// The chosen statuses become one in-restriction. Example: CREATE and SENT checked under
		// 'send' gives status in (CREATE, SENT).
		if (statusList.size() > 0) {
			criteria.add(Restrictions.in("status", statusList));
		}
		if (!StringUtils.isEmpty(filters.getFolio())) {
			criteria.add(Restrictions.ilike("folio", filters.getFolio(), MatchMode.ANYWHERE));
		}

		// Only the number of matching rows is returned, not the rows themselves.
		criteria.setProjection(Projections.rowCount());
		
		Long count = (Long) criteria.uniqueResult();
		
		return count;
	}


	/**
	 * Loads what printing needs: payment descriptions, related operations with their descriptions,
	 * receiver and creating user, plus the items. Any failure, including an unknown UUID, prints
	 * the stack trace and returns null.
	 */
	@Override
	@Transactional
	public Operation getSaleForPrint(Operation o) {
		Session session = entityManager.unwrap(Session.class);
		Operation newOperation = null;
		try {
		newOperation = (Operation) session.createCriteria(Operation.class)
		.add(Restrictions.eq("uuid",o.getUuid()))
		.createAlias("cashOut","cashOut",JoinType.LEFT_OUTER_JOIN)
		.createAlias("paymentMethodsDescriptions","paymentMethodsDescriptions",JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations","relatedOperations",JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations.paymentMethodsDescriptions","relatedOperationspaymentMethodsDescriptions",JoinType.LEFT_OUTER_JOIN)
		.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
		.createAlias("audit.createdBy","createdBy",JoinType.LEFT_OUTER_JOIN)
		.uniqueResult();
			newOperation.getItems().size();
		}catch (Exception e) {
			e.printStackTrace();
			newOperation = null;
		}

		
		
		return newOperation;
	}


	/**
	 * Sales of one place created strictly between the two instants, excluding the CANCEL and CLOSE
	 * statuses.
	 */
	@Override
	@Transactional
	public List<Sale> getGroupingOperation(Place place, LocalDateTime startDate, LocalDateTime endDate) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Sale.class)
                .createAlias("receiver", "receiver",JoinType.LEFT_OUTER_JOIN)
				.createAlias("taxPayerCode", "taxPayerCode", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("place", place))
				.add(Restrictions.gt("audit.createdOn", startDate))
				.add(Restrictions.lt("audit.createdOn", endDate))
				.add(Restrictions.ne("status", OperationStatus.CANCEL))
				.add(Restrictions.ne("status", OperationStatus.CLOSE));
		List<Sale> grouping = criteria.list();
		return grouping;
	}
	
	/**
	 * Pages an enterprise's sales created strictly inside the date interval, optionally limited by
	 * places and a folio substring, into SaleListDTO rows, newest first. Before the page, it lists
	 * the distinct item and itemDescription values of the matching sales under the items filter.
	 */
	@Override
	public PagePos<Operation> getSaleListForPlaceAndDatesPaginated(int pageNumber, int pageSize,Map<String, Object> filtros, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		Map<String,List<Map<String, Object>>> filters = new HashMap<String,List<Map<String,Object>>>();
		
		// startDate and endDate are required. Their toString must be ISO local date-time text, or
		// LocalDateTime.parse throws.
		LocalDateTime startDate = LocalDateTime.parse(filtros.get("startDate").toString());
		LocalDateTime endDate = LocalDateTime.parse(filtros.get("endDate").toString());
		String folio = (String) filtros.get("folio");
		// placesList is required as well: a missing key makes isEmpty() throw. Every entry must be
		// a valid UUID.
		List<String> placesReceived = (List<String>) filtros.get("placesList");
		List<UUID> places = new ArrayList<UUID>();
		
		if(!placesReceived.isEmpty()) {
			for (String uuid : placesReceived) {
				places.add(UUID.fromString(uuid));
			}
		}else {
			places.clear();
		}
		
		ProjectionList list = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("status").as("status"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("receiver.name").as("clientName"))
				.add(Projections.property("receiver.email").as("clientEmail"))
				.add(Projections.property("taxPayerCode.code").as("clientCode"))
				.add(Projections.property("receiver.uuid").as("clientUuid"))
				.add(Projections.property("total").as("total"));
		
		Criteria criteria =  session.createCriteria(Sale.class)
				.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
	            .createAlias("receiver", "receiver",JoinType.LEFT_OUTER_JOIN)
	            .createAlias("taxPayerCode","taxPayerCode",JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("enterprise", enterprise))
				.add(Restrictions.gt("audit.createdOn", startDate))
				.add(Restrictions.lt("audit.createdOn", endDate))
				;
		if(places.size() > 0){
			criteria.add(Restrictions.in("place.uuid", places));
		}
		
		if(folio != null) {
			criteria.add(Restrictions.ilike("folio", folio, MatchMode.ANYWHERE));
		}
		
		// Counted with the date, place and folio filters applied. The page count then rounds up,
		// as in the other listings.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		
		// The same criteria is reused to gather filter values. Distinct item/itemDescription pairs
		// come back as maps with the keys key and name.
		criteria.setProjection(Projections.projectionList()
			.add(Projections.distinct(Projections.property("item").as("key")))
			.add(Projections.property("itemDescription").as("name"))
		);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		
		List<Map<String, Object>> items = criteria.list();
		filters.put("items", items);
		
		criteria.setProjection(null);
		
		// The DTO projection replaces the item projection; all earlier restrictions still apply.
		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		if (count != 0) {
			PagePos<Operation> page = new PagePos<Operation>();
			List<Operation> results = criteria.list();
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			page.setFilters(filters);
			return page;
		} else {
			PagePos<Operation> page = new PagePos<Operation>();
			page.setRequest(new ArrayList<Operation>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}


	@Override
	public PagePos<SaleListDTO> getSaleListForReport(int pageNumber, int pageSize, Map<String, Object> filtros,
			Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		Map<String,List<Map<String, Object>>> filters = new HashMap<String,List<Map<String,Object>>>();
		// places is required and iterated without a check; each entry must parse as a UUID.
		List<String> places = (List<String>) filtros.get("places");
		LocalDateTime startDate = LocalDateTime.parse(filtros.get("startDate").toString());
		LocalDateTime endDate = LocalDateTime.parse(filtros.get("endDate").toString());
		
		// status is required: a map of flag names to booleans. Each flag that is present and true
		// adds one status. A present flag with a non-Boolean value fails the cast.
		Map<String, Object> statuses = (Map<String,Object>) filtros.get("status");
		List<OperationStatus> operationStatus = new ArrayList<>();
		List<UUID> placesUuid = new ArrayList<UUID>();
		
		// Example: close and cancel set to true gives the filter status in (CLOSE, CANCEL). With
		// no true flag, no status filter is added.
		if (statuses.containsKey("close") && (boolean)statuses.get("close")) {
			operationStatus.add(OperationStatus.CLOSE);
		}
		
		if (statuses.containsKey("stamped") && (boolean)statuses.get("stamped")) {
			operationStatus.add(OperationStatus.STAMPED);
		}

		if (statuses.containsKey("stamped_cancel") && (boolean)statuses.get("stamped_cancel")) {
			operationStatus.add(OperationStatus.STAMPED_CANCEL);
		}

		if (statuses.containsKey("stamped_cancel_error") && (boolean)statuses.get("stamped_cancel_error")) {
			operationStatus.add(OperationStatus.STAMPED_CANCEL_ERROR);
		}

		if (statuses.containsKey("stamped_cancel_process") && (boolean)statuses.get("stamped_cancel_process")) {
			operationStatus.add(OperationStatus.STAMPED_CANCEL_PROCESS);
		}
		
		if (statuses.containsKey("cancel") && (boolean)statuses.get("cancel")) {
			operationStatus.add(OperationStatus.CANCEL);
		}

		
		
		for (String uuid : places) {
			placesUuid.add(UUID.fromString(uuid));
		}
		
		ProjectionList list = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("status").as("status"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("receiver.name").as("clientName"))
				.add(Projections.property("receiver.email").as("clientEmail"))
				.add(Projections.property("taxPayerCode.code").as("clientCode"))
				.add(Projections.property("receiver.uuid").as("clientUuid"))
				.add(Projections.property("total").as("total"));
		
		Criteria criteria =  session.createCriteria(Sale.class)
				.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
	            .createAlias("receiver", "receiver",JoinType.LEFT_OUTER_JOIN)
	            .createAlias("taxPayerCode","taxPayerCode",JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("enterprise", enterprise))
				.add(Restrictions.gt("audit.createdOn", startDate))
				.add(Restrictions.lt("audit.createdOn", endDate))
				;
		if(placesUuid != null && !placesUuid.isEmpty()){
			criteria.add(Restrictions.in("place.uuid", placesUuid));
		}
		
		List<String> folioList = (List<String>) filtros.get("foliosList");
		List<String> clientsList = (List<String>) filtros.get("clientsList");
		List<String> placesList = (List<String>) filtros.get("placesList");
		List<String> rfcList = (List<String>) filtros.get("rfcList");
		
		// Only the first folio is used. Wrapping it in % makes ilike match it case-insensitively
		// anywhere in the folio.
		if(folioList != null && !folioList.isEmpty()) {
			String folioToSearch = folioList.get(0);
			criteria.add(Restrictions.ilike("folio", "%" + folioToSearch + "%"));
		}
		
		if(!operationStatus.isEmpty()) {
			criteria.add(Restrictions.in("status", operationStatus));
		}
		if(clientsList != null && !clientsList.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			clientsList.forEach(cl ->{uuids.add(UUID.fromString(cl));});
			criteria.add(Restrictions.in("receiver.uuid", uuids));
		}
		
		// placesList adds a second place in-restriction next to the one from places. Both apply,
		// so a sale has to be in both lists.
		if(placesList != null && !placesList.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			placesList.forEach(pl ->{uuids.add(UUID.fromString(pl));});
			criteria.add(Restrictions.in("place.uuid", uuids));
		}
		
		// rfcList holds taxPayerCode UUIDs, which are matched by uuid, not by code.
		if(rfcList != null && !rfcList.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			rfcList.forEach(rfc ->{uuids.add(UUID.fromString(rfc));});
			criteria.add(Restrictions.in("taxPayerCode.uuid", uuids));
		}
		
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		criteria.setProjection(null);
		List<Map<String, Object>> filterPlaces = new ArrayList<>();
		// The filter lists run with every restriction already added, so they offer only values
		// present among the filtered sales.
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("place.uuid").as("key")))
				.add(Projections.property("place.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		filterPlaces = criteria.list();
		filters.put("places", filterPlaces);
		
		criteria.setProjection(null);
		List<Map<String,Object>> status = new ArrayList<Map<String,Object>>();
		// A status serves as both the key and the display name.
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("status").as("key")))
				.add(Projections.property("status").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		status = criteria.list();
		filters.put("status", status);
		
		criteria.setProjection(null);
		List<Map<String,Object>> clients = new ArrayList<Map<String,Object>>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("receiver.uuid").as("key")))
				.add(Projections.property("receiver.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		clients = criteria.list();
		filters.put("clients", clients);
		
		criteria.setProjection(null);
		List<Map<String,Object>> rfcs = new ArrayList<Map<String,Object>>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("taxPayerCode.uuid").as("key")))
				.add(Projections.property("taxPayerCode.code").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		rfcs = criteria.list();
		filters.put("rfcs", rfcs);
		
		criteria.setProjection(null);
		
		
		criteria.setProjection(null);
		// Switches the criteria to the page query. The projection replaces the last filter
		// projection, and ordering and limits are added only now.
		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		if (count != 0) {
			PagePos<SaleListDTO> page = new PagePos<SaleListDTO>();
			List<SaleListDTO> results = criteria.list();
			
			// One extra query per row. The criteria variable is reused because the page list has
			// already been read.
			for (SaleListDTO op : results) {
				criteria = session.createCriteria(Invoice.class)
						.createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN)
						.createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
						.add(Restrictions.eq("referencesFroms.isValid", true))
						.add(Restrictions.eq("referencesFrom.uuid", op.getUuid()))
						.add(Restrictions.eq("receiptType", CTipoDeComprobante.I))
						.setProjection(Projections.projectionList()
								.add(Projections.property("uuid").as("uuid"))
								.add(Projections.property("status").as("status")))
						.setMaxResults(1)
						.setResultTransformer(new AliasToBeanResultTransformer(io.tellevan.UltimatePOS.domain.Invoice.class));
				Invoice invoice = (Invoice) criteria.uniqueResult();
				if (invoice != null) {
					op.setInvoiceStatus(invoice.getStatus());
					op.setInvoiceUuid(invoice.getUuid());
				} else {
					// A sale without a linked invoice reports CLOSE as its invoice status.
					op.setInvoiceStatus(OperationStatus.CLOSE);
				}
			}
			
			page.setRequest(results);
			page.setFilters(filters);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<SaleListDTO> page = new PagePos<SaleListDTO>();
			page.setRequest(new ArrayList<SaleListDTO>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}


	/**
	 * Checks a buy order's items against the target status. The result map always holds isValid
	 * and, on the first failure, an error message. For CREATE each item needs a description, a
	 * quantity, a unit price and a quantity above zero. For RECEIVED the received quantity must
	 * not be negative. Any other status passes.
	 */
	@Override
	public Map<String,Object> validateBuyServiceItems(BuyOrder buyOrder, OperationStatus status) { 
		Map<String,Object> response = new HashMap<>();
		boolean isValid = true;
		for(OperationItem opItem : buyOrder.getItems()) {
			String presentation = opItem.getDescription();
			if(status.equals(OperationStatus.CREATE)) {
				if(StringUtils.isEmpty(presentation)) {
					isValid = false;
					response.put("isValid", isValid);
					response.put("error", "Error: El campo descripción de artículo es requerido");
					// Returns at the first invalid item, so only one error is reported even if
					// several items fail.
					return response;
				}
				
				if(opItem.getQuantity() == null) {
					isValid = false;
					response.put("isValid", isValid);
					response.put("error", String.format("El campo cantidad de %s es requerido.", presentation));
					return response;
				}
				
				if(opItem.getUnitPrice() == null) {
					isValid = false;
					response.put("isValid", isValid);
					response.put("error", String.format("El precio unitario de %s es requerido.", presentation));
					return response;
				}
				
				// Zero fails: 0 compared with 0 gives 0, which is <= 0. Example: a quantity of 0.5
				// passes.
				if(opItem.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
					isValid = false;
					response.put("isValid", isValid);
					response.put("error", String.format("La cantidad de %s debe ser mayor a cero.", presentation));
					return response;
				}				
			}else {
				if(status.equals(OperationStatus.RECEIVED)) {
					// quantityReceived must be non-null here. Zero passes, because only values
					// below zero are rejected.
					if(opItem.getQuantityReceived().compareTo(BigDecimal.ZERO) < 0) {
						isValid = false;
						response.put("isValid", isValid);
						response.put("error", String.format("La cantidad de %s debe ser igual o mayor a cero.", presentation));
						return response; 
					}
				}
			}
			
		}
		
		response.put("isValid", isValid);
		return response;
	}


	
	/**
	 * Records one payment against a buy order. It builds a payment description from the DTO,
	 * creates a CreditSalePayment through buyOrder.newPayment, links it as a related operation and
	 * saves it. It then compares the order's payment sum with the total. At or above the total the
	 * order is marked paid and gets the DTO charge type; below it, the charge type becomes
	 * UNDEFINED. The reloaded order is returned.
	 */
	@Override
	@Transactional
	public BuyOrder addCreditSalePayment(BuyOrder buyOrder, PaymentCreditDTO paymentCreditDTO) {

		BigDecimal totalBuy = buyOrder.getTotal();
		//A veces se guarda el total de la compra como null
		if(totalBuy == null) {
			// The fallback total comes from the ReceiveOrder whose parent is this order. If there
			// is no such order, the cast result is null and the next line throws.
			ReceiveOrder receiveOrder = (ReceiveOrder) getReceivedOrderByParentOperation(buyOrder.getUuid());
			totalBuy = receiveOrder.getTotal();
		}
		// Both sides are compared at two decimals with HALF_EVEN rounding: 99.995 becomes 100.00,
		// while 99.985 becomes 99.98.
		totalBuy = totalBuy.setScale(2, RoundingMode.HALF_EVEN);
		
		BigDecimal totalCredit = BigDecimal.ZERO;
		
		// Reloaded so the related operations and payment descriptions are loaded.
		// getOperationHidrated returns null on any failure.
		buyOrder = (BuyOrder) getOperationHidrated(buyOrder);
		
		// An unknown payment method UUID leaves the description without a payment method; it is
		// not rejected.
		PaymentMethod paymentMethod = paymentMethodService.get(paymentCreditDTO.getPaymentMethodUuid()).orElse(null);
		
		
	    PaymentMethodsDescription paymentMethodDescription = new PaymentMethodsDescription();
	    paymentMethodDescription.setUuid(UUID.randomUUID());
	    // The amount is stored at the scale the DTO provides. The Credit variant below rounds it
	    // to two decimals.
	    paymentMethodDescription.setAmount(paymentCreditDTO.getAmount());
	    paymentMethodDescription.setReference(paymentCreditDTO.getReference());
	    paymentMethodDescription.setPaymentMethod(paymentMethod);
	    Set<PaymentMethodsDescription> paymentMethodsDescriptions = new HashSet<PaymentMethodsDescription>();
	    paymentMethodsDescriptions.add(paymentMethodDescription);
	    CreditSalePayment payment = (CreditSalePayment) buyOrder.newPayment(paymentMethodsDescriptions);
	    payment.setUuid(UUID.randomUUID());
	    Audit audit = new Audit();
	    audit.setCreatedOn(LocalDateTime.now());
	    payment.setAudit(audit);
	    payment.setParentOperation(buyOrder);
	    payment.setBankReference(paymentCreditDTO.getReference());
	    payment.setFiscalFolio(paymentCreditDTO.getFiscalFolio());
	    System.err.println(payment.getVarBigDecimal1());
	    System.err.println(payment.getVarBigDecimal2());
	    
		buyOrder.addRelatedOperation(payment);
		
		// Adds up every payment description amount of the order's child operations through
		// getRelatedOperations.
		totalCredit = getTotalCreditBuyOrder(buyOrder);
		totalCredit = totalCredit.setScale(2, RoundingMode.HALF_EVEN);
		
		
		// save() keeps the UUIDs set above and attaches the current owner if the payment has none.
		payment = (CreditSalePayment) save(payment);
		
		
		// Example: total 500.00 with payments of 300 and 200 gives 500.00, which is at least the
		// total, so the order is paid.
		if(totalCredit.compareTo(totalBuy) >= 0) {
			buyOrder.setIsPaid(Boolean.TRUE);
			buyOrder.setDatePaid(LocalDateTime.now());
			// Only a RECEIVED order moves to COMPLETED; the status of an order in any other state
			// stays as it is.
			if(buyOrder.getStatus().equals(OperationStatus.RECEIVED)) {
				buyOrder.setStatus(OperationStatus.COMPLETED);
			}
			buyOrder.setChargeType(paymentCreditDTO.getChargeType());
			buyOrder = (BuyOrder) update(buyOrder);
		} else {
			buyOrder.setChargeType(ChargeType.UNDEFINED.name());
			buyOrder = (BuyOrder) update(buyOrder);
		}
		
		
		buyOrder = (BuyOrder) getOperationHidrated(buyOrder);
		return buyOrder;
	}
	
	/**
	 * Records one partial payment on a credit and returns both entities in a map under credit and
	 * payment. The payment gets partiality, buy type SINGLE, bank reference, fiscal folio,
	 * taxPayerCode, operation date and total, and its running balance fields come from the
	 * previous payment. It is saved, then linked from the credit through an OperationReferences.
	 * Once the referenced payments reach the credit total, the credit becomes COMPLETED and paid.
	 */
	@Override
	@Transactional
	public Map<String,Object> addCreditSalePayment(Credit credit, PaymentCreditDTO paymentCreditDTO) {
		Map<String,Object> response = new HashMap<>();
		// The credit total is read and rounded to two decimals before the credit is reloaded.
		BigDecimal totalBuy = credit.getTotal().setScale(2, RoundingMode.HALF_EVEN);
		credit =(Credit) getOperationHidrated(credit);
		PaymentMethod paymentMethod = paymentMethodService.get(paymentCreditDTO.getPaymentMethodUuid()).orElse(null);
		PaymentMethodsDescription paymentMethodDescription = new PaymentMethodsDescription();
	    paymentMethodDescription.setUuid(UUID.randomUUID());
	    // The description amount and the payment total both keep two decimals: 10.25 gives 10.25
	    // for each.
	    paymentMethodDescription.setAmount(paymentCreditDTO.getAmount().setScale(2, RoundingMode.HALF_EVEN));
	    paymentMethodDescription.setReference(paymentCreditDTO.getReference());
	    paymentMethodDescription.setPaymentMethod(paymentMethod);
	    
	    Set<PaymentMethodsDescription> paymentMethodsDescriptions = new HashSet<PaymentMethodsDescription>();
	    paymentMethodsDescriptions.add(paymentMethodDescription);
	    
	    CreditSalePayment payment = (CreditSalePayment) credit.newPayment(paymentMethodsDescriptions);
	    payment.setUuid(UUID.randomUUID());
	    Audit audit = new Audit();
	    audit.setCreatedOn(LocalDateTime.now());
	    payment.setAudit(audit);
	    payment.setPartiality(paymentCreditDTO.getPartiality());
	    payment.setBuyType(BuyType.SINGLE);
	    payment.setBankReference(paymentCreditDTO.getReference());
	    payment.setFiscalFolio(paymentCreditDTO.getFiscalFolio());
	    payment.setTaxPayerCode(credit.getTaxPayerCode());
	    // getOperationDate() must be non-null; only its date part is kept.
	    payment.setOperationDate(paymentCreditDTO.getOperationDate().toLocalDate());
	    payment.setTotal(paymentCreditDTO.getAmount().setScale(2, RoundingMode.HALF_EVEN));
	    
		// getPaidsForOperation returns the payments linked through valid references, newest first,
		// so the first entry is the latest payment.
		List<Operation> listPrevious = getPaidsForOperation(credit);
		if(Objects.nonNull(listPrevious) && !listPrevious.isEmpty()) {
			Operation previous = listPrevious.iterator().next();
			// The balance before this payment is the previous payment's varBigDecimal2, and the
			// balance after it subtracts getPayedAmount(). Example: previous 400, and if
			// getPayedAmount() gives 150, the fields become 400 and 250.
			payment.setVarBigDecimal1(previous.getVarBigDecimal2());
			payment.setVarBigDecimal2(previous.getVarBigDecimal2().subtract(payment.getPayedAmount()));
		}else {
			// The first payment starts from the credit total. Example: total 1000, and if
			// getPayedAmount() gives 250, the fields become 1000 and 750.
			payment.setVarBigDecimal1(credit.getTotal());
			payment.setVarBigDecimal2(payment.getVarBigDecimal1().subtract(payment.getPayedAmount()));
		}
	    // The payment is saved before the reference is created, so the reference points at a
	    // persisted payment.
	    payment = (CreditSalePayment) save(payment);
		OperationReferences referencesTo = new OperationReferences(credit, payment);
		// The reference's target is set to the payment explicitly after construction, and the
		// credit's referencesTo collection gains the link when the credit is saved.
		referencesTo.setReferencesTo(payment);
		credit.addReferencesTo(referencesTo);
		credit = (Credit) save(credit);
	    
		// getTotalCredit queries the operations referenced from the now-saved credit and adds up
		// their payment descriptions.
		BigDecimal totalCredit = getTotalCredit(credit).setScale(2, RoundingMode.HALF_EVEN);
		
	    logger.debug("Current value of varBigDecimal1: {}", payment.getVarBigDecimal1());
	    logger.debug("Current value of varBigDecimal2: {}", payment.getVarBigDecimal2());
	    
		
		// Reaching the total exactly counts as paid. Example: total 1000.00 with payments adding
		// up to 1000.00 completes the credit.
		if(totalCredit.compareTo(totalBuy) >= 0) {
			credit.setStatus(OperationStatus.COMPLETED);
			credit.setIsPaid(true);
			credit.setDatePaid(LocalDateTime.now());
			credit = (Credit) update(credit);
		}
	    
	    credit = (Credit) getOperationHidrated(credit);
	    response.put("credit", credit);
	    response.put("payment", payment);
		return response;
	}
	
	
	/**
	 * Adds every payment description amount of every child returned by getRelatedOperations,
	 * whatever the child's type. The result is zero when there are no children.
	 */
	@Override
	public BigDecimal getTotalCreditBuyOrder(BuyOrder buyOrder) {

		BigDecimal totalCredit = BigDecimal.ZERO;

		List<Operation> relatedOperations = getRelatedOperations(buyOrder);

		if (relatedOperations != null && relatedOperations.size() > 0) {

			for (Operation operation : relatedOperations) {
				for (PaymentMethodsDescription paymentMethodDesc : operation.getPaymentMethodsDescriptions())
					totalCredit = totalCredit.add(paymentMethodDesc.getAmount());
			}

		}
		
		
		
		return totalCredit;
	}


	/**
	 * The same sum over the operations referenced from the credit through getReferencesFrom. Every
	 * reference counts, whatever its isValid flag.
	 */
	@Override
	@Transactional
	public BigDecimal getTotalCredit(Credit credit) {

		BigDecimal totalCredit = BigDecimal.ZERO;

		List<Operation> relatedOperations = getReferencesFrom(credit);

		if (relatedOperations != null && relatedOperations.size() > 0) {

			for (Operation operation : relatedOperations) {
				for (PaymentMethodsDescription paymentMethodDesc : operation.getPaymentMethodsDescriptions())
					totalCredit = totalCredit.add(paymentMethodDesc.getAmount());
			}

		}

		return totalCredit;
	}


	

	/**
	 * Loads a waste record by UUID within one enterprise, with changelogs and receiver joined. A
	 * UUID from another enterprise gives null.
	 */
	@Override
	@Transactional
	public Waste getWasteHidrated(UUID uuid, UUID enterprise) {
		
		Session session = entityManager.unwrap(Session.class);
		
		Criteria criteria = session.createCriteria(Waste.class)
		.createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
		.createAlias("operationChangelogs","operationChangelogs",JoinType.LEFT_OUTER_JOIN)
		.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("uuid", uuid))
		.add(Restrictions.eq("enterprise.uuid", enterprise))
		.setMaxResults(1);

		
		Waste _waste =  (Waste) criteria.uniqueResult();
		return _waste;
	}

	/**
	 * Pages an enterprise's waste records into WasteDTO rows, newest first. The optional filters
	 * are date bounds, places, warehouses and a description substring. It also returns distinct
	 * place and warehouse filter lists; the descriptions filter list is always empty.
	 */
	@Override
	public PagePos<WasteDTO> getWasteListForPlaceAndDatesPaginated(int pageNumber, int pageSize,Map<String, Object> params, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		
		ProjectionList list = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("warehouse.name").as("warehouseName"))
				.add(Projections.property("description").as("description")) ;
		
		Criteria criteria = session.createCriteria(Waste.class)
				.createAlias("place", "place",JoinType.LEFT_OUTER_JOIN)
				.createAlias("warehouse", "warehouse", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("enterprise", enterprise));
		
		LocalDateTime startDate = null;
		// Each date bound is optional and applies on its own; an empty string counts as absent.
		// Both bounds are exclusive.
		if(params.get("startDate") != null && !StringUtils.isEmpty(params.get("startDate").toString()))
			startDate = LocalDateTime.parse( params.get("startDate").toString());
		
		LocalDateTime endDate = null;
		if(params.get("endDate") != null && !StringUtils.isEmpty(params.get("endDate").toString()))
			endDate = LocalDateTime.parse( params.get("endDate").toString());
		
		if (startDate != null)
		criteria.add( Restrictions.gt("audit.createdOn", startDate));
		if (endDate != null)
		criteria.add( Restrictions.lt("audit.createdOn", endDate));
		
		List<String> places = (List<String>)params.get("places");
		List<String> warehouses = (List<String>)params.get("warehouses");
		List<String> descriptionsList = (List<String>)params.get("descriptions");
		
		List<UUID> placesUuid = new ArrayList<UUID>();
		List<UUID> warehousesUuid = new ArrayList<UUID>();
		
		if(places != null) {
			for (String uuid : places) {
				placesUuid.add(UUID.fromString(uuid));
			}
		}
		
		if(warehouses != null) {
			for (String uuid : warehouses) {
				warehousesUuid.add(UUID.fromString(uuid));
			}
		}
		
		if(!placesUuid.isEmpty()) {
			criteria.add(Restrictions.in("place.uuid", placesUuid));
		}
		
		if(!warehousesUuid.isEmpty()) {
			criteria.add(Restrictions.in("warehouse.uuid", warehousesUuid));
		}
		
		
		// Only the first description is used, matched case-insensitively anywhere in the text.
		if(descriptionsList != null && !descriptionsList.isEmpty()) {
			List<String> descriptions = descriptionsList;
			String descriptiontoSearch = descriptions.get(0);
			criteria.add(Restrictions.ilike("description", descriptiontoSearch, MatchMode.ANYWHERE));
		}
		
		// The count includes every filter above. The page count rounds up as in the other
		// listings.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		
		int initPage = pageNumber * pageSize;
		
		Map<String, List<Map<String,Object>>> filters = new HashMap<String, List<Map<String,Object>>>();
		List<Map<String,Object>> descriptions = new ArrayList<>();
		filters.put("descriptions", descriptions);
		
        List<Map<String,Object>> placesFilter = new ArrayList<>();
		// The filter lists are built from the filtered rows, so they offer only places and
		// warehouses that appear among the matching records.
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("place.uuid").as("key")))
				.add(Projections.property("place.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		placesFilter = criteria.list();
		filters.put("places", placesFilter);
		
		List<Map<String,Object>> warehouseFilter = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("warehouse.uuid").as("key")))
				.add(Projections.property("warehouse.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		warehouseFilter = criteria.list();
		filters.put("warehouses", warehouseFilter);
		
		criteria.setProjection(null);
		// The DTO projection replaces the warehouse projection, and the page ordering and limits
		// are added only now.
		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(WasteDTO.class));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		
		if (count != 0) {
			PagePos<WasteDTO> page = new PagePos<WasteDTO>();
			List<WasteDTO> results = criteria.list();
			page.setRequest(results);
			page.setFilters(filters);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<WasteDTO> page = new PagePos<WasteDTO>();
			page.setRequest(new ArrayList<WasteDTO>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}

	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void afectInventory() {
		
	}

	/**
	 * Creates a credit in one transaction. It fills in UUIDs and owner the way save does, stamps
	 * the audit with the current time and the authorizing user, and saves through the session. The
	 * batch service then processes inventory, and the credit is validated and registered through
	 * the cloud connection service. Any ErrorExceptionRollback, including the missing-token case,
	 * rolls back the save and the inventory step together.
	 */
	@Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> createCreditOperation(Credit credit, User userAuthorized) throws ErrorExceptionRollback {
	Map<String, Object> response = new HashMap<String, Object>();
	Session session = entityManager.unwrap(Session.class);

		if(credit.getUuid()==null) {
			credit.setUuid(UUID.randomUUID());
		}
		for(OperationItem item : credit.getItems()) {
			if(item.getUuid()==null) {
				item.setUuid(UUID.randomUUID());
			}
		}
		for(PaymentMethodsDescription pmd : credit.getPaymentMethodsDescriptions()) {
			if(pmd.getUuid()==null) {
				pmd.setUuid(UUID.randomUUID());
			}
		}
		if(credit.getOwner() == null) {
			User owner = getOwner();
			credit.setOwner(owner);
		}
		Audit audit = new Audit();
		audit.setCreatedOn(LocalDateTime.now());
		audit.setCreatedBy(userAuthorized);
		credit.setAudit(audit);
		// Saved first, so the inventory and cloud steps work with a persistent credit. The due
		// date and credit account set later are written by the second save.
		session.save(credit);

		// afectar inventario
		batchService.processOperationRollback(credit);

		
		// enviar crédito a la nube
		String access_token = cloudConnectionService.getAccessTocken(userAuthorized);

		// Without a cloud access token the method throws, and because of rollbackFor the credit
		// and its inventory effects are not kept.
		if (access_token == null) {
			throw new ErrorExceptionRollback("No existe una session!");
		}

		ResponseWrapper<CreditAccount> responseCloud = cloudConnectionService.validateOperation(credit, access_token);

		// The due date is the creation time plus the account's default validity in days. Example:
		// a validity of 30 gives a due date 30 days after creation, at the same time of day.
		credit.setDueDate(credit.getAudit().getCreatedOn().plusDays(responseCloud.getEntity().getValidityDefault().longValue()));
		credit.setCreditAccount(responseCloud.getEntity());
		// The response from generateOperation replaces the validation response; its entity is the
		// credit account that is stored locally.
		responseCloud = cloudConnectionService.generateOperation(credit, access_token);
		creditAccountService.save(responseCloud.getEntity());

		session.save(credit);
		response.put("credit", credit);

		return response;

	}

	/**
	 * Reloads the credit by UUID, cancels it on the cloud side, stores the returned credit
	 * account, reverses its inventory through the batch service and sets its status to CANCEL. A
	 * missing credit or a missing token throws ErrorExceptionRollback, which rolls the transaction
	 * back.
	 */
	@Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public Map<String, Object> cancelCreditOperation(Credit credit, User userAuthorized) throws ErrorExceptionRollback {
		Map<String, Object> response = new HashMap<String, Object>();

		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Credit.class).add(Restrictions.eq("uuid", credit.getUuid()));

		// Only the UUID of the argument is used; from here on the stored row replaces it.
		credit = (Credit) criteria.uniqueResult();
		
		if(credit == null) {
			throw new ErrorExceptionRollback("No existe la cuenta!");
		}

		String access_token = cloudConnectionService.getAccessTocken(userAuthorized);

		if (access_token == null) {
			throw new ErrorExceptionRollback("No existe una session!");
		}
		ResponseWrapper<CreditAccount> responseCloud = cloudConnectionService.cancelOperation(credit, access_token);

		creditAccountService.save(responseCloud.getEntity());
		
		// Inventory is reversed only after the cloud cancellation succeeds, so a cloud failure
		// leaves stock untouched.
		batchService.cancelOperationRollback(credit);
		
		credit.setStatus(OperationStatus.CANCEL);
		session.save(credit);
		response.put("credit", credit);
		
		return response;
	}

	
	/**
	 * Pages the current owner's credits in one enterprise whose status is not OPEN. The optional
	 * filters are a date range, an exact folio, a folio list and clients. Rows are maps with
	 * folio, total, uuid, dates, status, supervisor and client, ordered by due date, latest first.
	 * Distinct client and status filter lists are returned too, and each row gets the newest
	 * invoice that references the credit.
	 */
	@Override
	@Transactional
	public PagePos <Map<String,Object>> getCreditPaid(int pageNumber, int pageSize,Map<String, Object> filtros) {
		User owner = getOwner();	
		
		Session session = entityManager.unwrap(Session.class);
        Enterprise enterprise=(Enterprise) filtros.get("enterprise");
        List<String> foliosList = (List<String>) filtros.get("listFolios");
		
		Criteria criteria = session.createCriteria(Credit.class);
		criteria.createAlias("audit.createdBy", "createdBy", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.ne("status", OperationStatus.OPEN));
		
		String startDate= (String) filtros.get("startDate");
		
		String endDate=(String) filtros.get("endDate");
		
		// The date filter needs both bounds as non-empty ISO date-time text. The start is
		// inclusive, the end exclusive.
		if(startDate!=null && !startDate.isEmpty() && endDate!=null && !endDate.isEmpty()) {
		LocalDateTime startDateL = LocalDateTime.parse(startDate);
		LocalDateTime endDateL = LocalDateTime.parse(endDate);
		criteria.add(Restrictions.ge("audit.createdOn", startDateL));
		criteria.add(Restrictions.lt("audit.createdOn", endDateL));
		}
		
		// Unlike the other listings, the folio here must match exactly.
		if(!StringUtils.isEmpty((String) filtros.get("folio")))
			criteria.add(Restrictions.eq("folio", filtros.get("folio")));
		
		if(foliosList != null && !foliosList.isEmpty()) {
			criteria.add(Restrictions.in("folio", foliosList));
		}
		
		List<String> receivers = (List<String>) filtros.get("clients");
		if(receivers != null && !receivers.isEmpty()) {
			List<UUID> clients = new ArrayList<>();
			for (String uuid : receivers) {
				clients.add(UUID.fromString(uuid));
			}
			criteria.add(Restrictions.in("receiver.uuid", clients));
		}		
		criteria.add( Restrictions.eq("owner", owner));
		criteria.add( Restrictions.eq("enterprise", enterprise));
		// The count, and the filter lists after it, use every restriction, including owner and
		// enterprise.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		
		
		Map<String,List<Map<String, Object>>> filters = new HashMap<String,List<Map<String,Object>>>(); 
		List<Map<String, Object>> clients = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("receiver.uuid").as("key")))
				.add(Projections.property("receiver.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		clients = criteria.list();
		filters.put("clients", clients);

        List<Map<String, Object>> status = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("status").as("key")))
				.add(Projections.property("status").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		status = criteria.list();
		filters.put("status", status);
		
		
		ProjectionList projectionList = Projections.projectionList();
		projectionList.add(Projections.property("folio").as("folio"))
		.add(Projections.property("total").as("total"))
		.add(Projections.property("uuid").as("uuid"))
		
		.add(Projections.property("audit.createdOn").as("createdOn"))
		.add(Projections.property("dueDate").as("dueDate"))
		.add(Projections.property("status").as("status"))
		.add(Projections.property("createdBy.userName").as("supervisor"))
		.add(Projections.property("receiver.name").as("client"))
		;
		criteria.setProjection(null);
		// The ordering is added after the filter queries, so it affects only the page query.
		criteria.addOrder(Order.desc("dueDate"));
		criteria.setProjection(projectionList);
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		if (count != 0) {
			PagePos<Map<String,Object>> page = new PagePos<Map<String,Object>>();
			
			List<Map<String,Object>> results = criteria.list();
			for(Map<String,Object> map : results) {
				// Finds the newest invoice through any reference to this credit, valid or not,
				// projected to uuid and status.
				criteria = session.createCriteria(Invoice.class)
						.createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN)
						.createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
						.add(Restrictions.eq("referencesFrom.uuid", (UUID) map.get("uuid")))
						.addOrder(Order.desc("audit.createdOn"))
						.setProjection(Projections.projectionList()
								.add(Projections.property("uuid").as("uuid"))
								.add(Projections.property("status").as("status")))
						.setMaxResults(1)
						.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
				Map<String, Object> invoice = (Map<String, Object>) criteria.uniqueResult();
				if (invoice != null) {
					map.put("invoiceStatus", invoice.get("status"));
					map.put("invoiceUuid", invoice.get("uuid"));
				} else {
					// A credit without an invoice reports CLOSE as its invoice status.
					map.put("invoiceStatus", OperationStatus.CLOSE);
				}
			}			
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			page.setFilters(filters);
			return page;
		} else {
			PagePos<Map<String,Object>> page = new PagePos<Map<String,Object>>();
			page.setRequest(new ArrayList<Map<String,Object>>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			
			return page;
		}
	}
	
	/**
	 * Pages the current owner's OPEN credits in one enterprise, with the place joined. The
	 * optional filters are a date range, one client, the first folio as a substring and a client
	 * list. Rows are maps ordered by due date, latest first. Each row gets an invoice linked
	 * through a valid reference.
	 */
	@Override
	@Transactional
	public PagePos <Map<String,Object>> getReceivablePaid(int pageNumber, int pageSize,Map<String, Object> filtros) {
		User owner = getOwner();	
		
		Session session = entityManager.unwrap(Session.class);
        Enterprise enterprise=(Enterprise) filtros.get("enterprise");
        List<String> foliosList = (List<String>) filtros.get("listFolios");
        List<String> clientsList = (List<String>) filtros.get("listClients");
		Criteria criteria = session.createCriteria(Credit.class);
		criteria.createAlias("audit.createdBy", "createdBy", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.eq("status", OperationStatus.OPEN));
		// Both dates must be present and non-empty. The != "" checks compare references, so the
		// isEmpty() checks are what catch empty text.
		if(filtros.containsKey("startDate") && filtros.get("startDate")!=null && filtros.get("startDate")!="" 
				&& !filtros.get("startDate").toString().isEmpty() && filtros.containsKey("endDate") 
				&& filtros.get("endDate")!=null && filtros.get("endDate")!="" && !filtros.get("endDate").toString().isEmpty()) {
					LocalDateTime startDate = LocalDateTime.parse(filtros.get("startDate").toString());
					LocalDateTime endDate = LocalDateTime.parse(filtros.get("endDate").toString());
					criteria.add(Restrictions.ge("audit.createdOn", startDate));
					criteria.add(Restrictions.lt("audit.createdOn", endDate));
		}
		
		
		
		// A single client UUID; it is combined with the client list below when both are given.
		if(!StringUtils.isEmpty((String) filtros.get("client")))
			criteria.add(Restrictions.eq("receiver.uuid", UUID.fromString((String) filtros.get("client"))));
		
		if(foliosList != null && !foliosList.isEmpty()) {
			String folio = foliosList.get(0);
			criteria.add(Restrictions.ilike("folio", folio, MatchMode.ANYWHERE));
		}
		
		List<UUID> clientListUUID = new ArrayList<>();
		if(clientsList != null ) {
			clientsList.forEach(str->{clientListUUID.add(UUID.fromString(str));});
		}
		if(clientListUUID!=null && !clientListUUID.isEmpty())  criteria.add(Restrictions.in("receiver.uuid", clientListUUID));

		criteria.add( Restrictions.eq("owner", owner));
		criteria.add( Restrictions.eq("enterprise", enterprise));
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		
		Map<String,List<Map<String, Object>>> filters = new HashMap<String,List<Map<String,Object>>>();

		// The folios filter list is always returned empty.
		List<Map<String, Object>> folios = new ArrayList<>();
		filters.put("folios", folios);
		
		List<Map<String, Object>> clients = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("receiver.uuid").as("key")))
				.add(Projections.property("receiver.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		clients = criteria.list();
		filters.put("clients", clients);

        List<Map<String, Object>> statusOperation = new ArrayList<>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("status").as("key")))
				.add(Projections.property("status").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		statusOperation = criteria.list();
		filters.put("statusOperation", statusOperation);
		
		ProjectionList projectionList = Projections.projectionList();
		projectionList.add(Projections.property("folio").as("folio"))
		.add(Projections.property("total").as("total"))
		.add(Projections.property("uuid").as("uuid"))
		.add(Projections.property("dueDate").as("dueDate"))
		.add(Projections.property("status").as("status"))
		.add(Projections.property("audit.createdOn").as("date"))
		.add(Projections.property("place.name").as("placeName"))
		.add(Projections.property("createdBy.userName").as("supervisor"))
		.add(Projections.property("receiver.name").as("client"))
		;
		criteria.setProjection(null);
		criteria.addOrder(Order.desc("dueDate"));
		criteria.setProjection(projectionList);
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		if (count != 0) {
			PagePos<Map<String,Object>> page = new PagePos<Map<String,Object>>();
			
			List<Map<String,Object>> results = criteria.list();
			for(Map<String,Object> map : results) {
				// The invoice query has no ordering, so any invoice linked through a valid
				// reference may be the one returned.
				criteria = session.createCriteria(Invoice.class)
						.createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN)
						.createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
						.add(Restrictions.eq("referencesFrom.uuid", (UUID) map.get("uuid")))
						.add(Restrictions.eq("referencesFroms.isValid", true))
						.setProjection(Projections.projectionList()
								.add(Projections.property("uuid").as("uuid"))
								.add(Projections.property("status").as("status")))
						.setMaxResults(1)
						.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
				Map<String, Object> invoice = (Map<String, Object>) criteria.uniqueResult();
				if (invoice != null) {
					map.put("invoiceStatus", invoice.get("status"));
					map.put("invoiceUuid", invoice.get("uuid"));
				} else {
					map.put("invoiceStatus", OperationStatus.CLOSE);
				}
			}
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			page.setFilters(filters);
			return page;
		} else {
			PagePos<Map<String,Object>> page = new PagePos<Map<String,Object>>();
			
			page.setRequest(new ArrayList<Map<String,Object>>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			
			return page;
		}
	}
	
	/**
	 * Returns the current owner's CreditSalePayments reached through valid references from the
	 * given operation, newest first. addCreditSalePayment(Credit) reads the first entry as the
	 * previous payment.
	 */
	@Override
	@Transactional
	public List<Operation> getPaidsForOperation(Operation credit) {
		User owner = getOwner();	
		
		Session session = entityManager.unwrap(Session.class);
		
		Criteria criteria = session.createCriteria(CreditSalePayment.class);
		
		criteria.createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.eq("owner", owner));
		criteria.add(Restrictions.eq("referencesFrom.uuid", credit.getUuid()));
		criteria.add(Restrictions.eq("referencesFroms.isValid", true));
		criteria.addOrder(Order.desc("audit.createdOn"));
		
		
		List<Operation> list = criteria.list();
		return list;
	}
	
	/**
	 * Invoices whose parent operation has a referencesFrom entry matching the credit's UUID and
	 * whose error is null, newest first. The aliases are inner joins, so invoices without a parent
	 * operation are excluded.
	 */
	@Override
	public List<Operation> getPaidsForOperationHidrated(Operation credit) {
		Session session = entityManager.unwrap(Session.class);
		
		Criteria criteria = session.createCriteria(Invoice.class)
				.createAlias("parentOperation", "parentOperation")
				.createAlias("parentOperation.referencesFrom", "referencesFrom")
				.add(Restrictions.eq("referencesFrom.uuid", credit.getUuid()))
				.add(Restrictions.isNull("error"));
		criteria.addOrder(Order.desc("audit.createdOn"));
		List<Operation> list = criteria.list();
		return list;
	}

	/**
	 * Newest CreditSalePayment whose referencesFrom entry matches the operation's UUID, or null.
	 * There is no owner or validity filter.
	 */
	@Override
	public Operation getPreviousPaid(Operation o) {
		Session session = entityManager.unwrap(Session.class);
		
		Criteria criteria = session.createCriteria(CreditSalePayment.class);
		criteria.createAlias("referencesFrom", "referencesFrom");
		criteria.add(Restrictions.eq("referencesFrom.uuid", o.getUuid()));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setMaxResults(1);
		Operation op = (Operation) criteria.uniqueResult();
		return op;
	}


	/**
	 * True when the place has at least one sale created strictly between the two bounds.
	 */
	@Override
	public boolean existOperations(Place place, LocalDateTime startDate, LocalDateTime endDate) {
		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Sale.class)
				.add(Restrictions.eq("place", place))
				.add(Restrictions.gt("audit.createdOn", startDate))
				.add(Restrictions.lt("audit.createdOn", endDate))
				.setProjection(Projections.count(("uuid")));
		
		Long op = (Long) criteria.uniqueResult();

		if (op > 0) {
			return true;
		}

		return false;
	}



	/**
	 * Adds a list of operation items to an existing operation and
	 * calculates all operation taxes
	 */
	@Override
	public Operation addOperationItemToOperation(Operation operation, List<OperationItem> operationItems, boolean merge) {

		// With merge, an item the operation already contains is replaced by the operation's own
		// instance, so that instance is the one recalculated. Otherwise the item is added through
		// setItem. Without merge every item is added.
		for (OperationItem op : operationItems) {
			if (merge) {
				if (operation.containItem(op)) {
					op=operation.getItem(op);
				}else {
					operation.setItem(op);
				}
			} else {
				operation.setItem(op);
			}
			// getItem may return null; such an item is skipped during recalculation.
			if(op!=null) {
				op.calculateTaxes();
				op.setAmount(op.calculateTotal());
			}
		} 
		// Totals are recomputed once, after every item's taxes and amount.
		operation.calculateTotales();
		return operation;
		
	}

	/**
	 * Pages operations of the class found under the operationClass key into OperationInfoDTO rows,
	 * newest first. Each row carries cashier, client and, where present, the linked Account's
	 * folio, table and UUID. No other key of filtros is read.
	 */
	@Override
	@Transactional
	public PagePos<OperationInfoDTO> findAllPaginableDTOFilter(int pageNumber, int pageSize,
			Map<String, Object> filtros) {


		getOwner();

		Session session = entityManager.unwrap(Session.class);
		// A missing operationClass key leaves the class null and createCriteria fails.
		Class operationClass = (Class)filtros.get("operationClass");

		ProjectionList list = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("createdBy.name").as("cashierName"))
				.add(Projections.property("receiver.name").as("clientName"))
				.add(Projections.property("audit.createdOn").as("createdOn"))
				.add(Projections.property("status").as("status"))
				.add(Projections.property("total").as("total"))
				.add(Projections.property("discount").as("discount"))
				.add(Projections.property("account.folio").as("accountFolio"))
				.add(Projections.property("dinningTable.name").as("accountTable"))
				.add(Projections.property("account.uuid").as("accountUuid"))
				;
		
		Criteria criteria = session.createCriteria(operationClass);


		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("audit.createdBy", "createdBy", JoinType.LEFT_OUTER_JOIN); 
		// The extra condition sits on the join, not in the WHERE clause. Only related operations
		// that are Accounts with varLong1 set are joined, so operations without such an account
		// still appear, with null account fields.
		criteria.createAlias(
			"relatedOperations", "account", JoinType.LEFT_OUTER_JOIN,
			Restrictions.and(
				Restrictions.eq("account.class", Account.class), // Filtrar por tipo
				Restrictions.isNotNull("account.varLong1")       // Filtrar por campo `varLong1` no nulo
			)
		);
		criteria.createAlias("account.dinningTable", "dinningTable", JoinType.LEFT_OUTER_JOIN);


		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		criteria.setProjection(null);
		// ROOT_ENTITY is replaced two lines later by the DTO transformer.
		criteria.setResultTransformer(DetachedCriteria.ROOT_ENTITY);
		
		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(OperationInfoDTO.class));
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		
		if (count != 0) {
			PagePos<OperationInfoDTO> page = new PagePos<OperationInfoDTO>();

			List<OperationInfoDTO> results = criteria.list();

			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);

			return page;
		} else {

			PagePos<OperationInfoDTO> page = new PagePos<OperationInfoDTO>();
			page.setRequest(new ArrayList<OperationInfoDTO>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);

			return page;
		}


	}

	/**
	 * Finds an Account that lists the operation among its related operations. It projects uuid,
	 * folio, start date, table name, waiter username and varLong1 into AccountEasyInfoDTO, or
	 * returns null when there is no such account.
	 */
	@Override
	@Transactional
	public AccountEasyInfoDTO getAccountFromOperation(Operation operation) {

		getOwner();

		Session session = entityManager.unwrap(Session.class);

		ProjectionList list = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("audit.createdOn").as("startDate"))
				.add(Projections.property("dinningTable.name").as("tableName"))
				.add(Projections.property("waiter.userName").as("waiterName"))
				.add(Projections.property("varLong1").as("numberDiner"))
				;

		Criteria criteria = session.createCriteria(Account.class);

		criteria.createAlias("relatedOperations", "relatedOperations", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("dinningTable", "dinningTable", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("dinningTable.dinningTableArea", "dinningTableArea", JoinType.LEFT_OUTER_JOIN);


		criteria.add(Restrictions.eq("relatedOperations.uuid", operation.getUuid()));

		criteria.setMaxResults(1);
		criteria.setProjection(list);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(AccountEasyInfoDTO.class));
		
		AccountEasyInfoDTO info = (AccountEasyInfoDTO) criteria.uniqueResult();
		
		return info;
	}

	/**
	 * The same account lookup returning the entity, limited to accounts with status CLOSE.
	 */
	@Override
	@Transactional
	public Account getAccountFromSale(Operation operation) {

		getOwner();

		Session session = entityManager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Account.class);

		criteria
			.createAlias("relatedOperations", "relatedOperations", JoinType.LEFT_OUTER_JOIN)
			.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN)
			.createAlias("dinningTable", "dinningTable", JoinType.LEFT_OUTER_JOIN)
			.createAlias("dinningTable.dinningTableArea", "dinningTableArea", JoinType.LEFT_OUTER_JOIN)
			.add(Restrictions.eq("relatedOperations.uuid", operation.getUuid()))
			.add(Restrictions.eq("status", OperationStatus.CLOSE))
		.setMaxResults(1);
		
		
		Account info = (Account) criteria.uniqueResult();
		
		return info;
	}

	/**
	 * Projects uuid, folio, total, subTotal and discount of one operation into an OperationDTO, or
	 * returns null.
	 */
	@Override
	@Transactional
	public OperationDTO getOperationDTOByUuid(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		
		ProjectionList projectionList = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("folio").as("folio"))
				.add(Projections.property("total").as("total"))
				.add(Projections.property("subTotal").as("subTotal"))
				.add(Projections.property("discount").as("discount"))
				;
		
		
		Criteria criteria = session.createCriteria(Operation.class)
				.add(Restrictions.eq("uuid", uuid))
				.setProjection(projectionList)
				.setResultTransformer(new AliasToBeanResultTransformer(OperationDTO.class))
				.setMaxResults(1);
		OperationDTO dto = (OperationDTO) criteria.uniqueResult();
		
		return dto;

	}

	/**
	 * Swaps one payment description of a stored operation for a set of new ones without deleting
	 * it. The old description is added again as a negated reversal that points at its original
	 * UUID, and the replacements are added. The replacements must add up exactly to the old
	 * amount, and the operation's descriptions must then add up to its total at two decimals;
	 * otherwise IllegalStateException rolls everything back. The old tip record is zeroed, and
	 * each positive new tip gets a WaiterTipAccount.
	 */
	@Override
	@Transactional(rollbackFor = IllegalStateException.class)
	public void replacePaymentMethod(Operation operation, PaymentMethodsDescription desc,
			Set<PaymentMethodsDescription> replace) throws IllegalStateException { 
		
		Operation theOperation = operationRepository.findById(operation.getUuid()).orElse(null);

		
		if(theOperation == null)
			throw new IllegalStateException("No se localizo la operación");
		
		User waiter = null;
		
		// Example: an old amount of 100 replaced by 60 cash and 40 card adds up to 100 and passes.
		// compareTo ignores scale, so 100 and 100.00 count as equal.
		BigDecimal value = replace.stream()
				.map(PaymentMethodsDescription::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		
		if (value.compareTo(desc.getAmount()) != 0) {
			throw new IllegalStateException("El nuevo monto es diferente al anterior.");
		}
		
		// desc becomes the reversal: it keeps its original UUID in relatedPaymentMethod, gets a
		// fresh UUID so it is stored as a new row, and its amount turns negative, so 100 becomes
		// -100.
		desc.setRelatedPaymentMethod(desc.getUuid());
		desc.setUuid(UUID.randomUUID());
		desc.setAmount(desc.getAmount().negate());
		
		// Only a positive tip is negated, and only then is the old tip record looked up.
		if ( desc.getTip() != null && desc.getTip().compareTo(BigDecimal.ZERO) > 0 ) {	
			desc.setTip( desc.getTip().negate() );
			
			//actualizar la propina
			Session session = entityManager.unwrap(Session.class);
			Criteria crit = session.createCriteria(WaiterTipAccount.class);

			crit.createAlias("paymentMethodDesc", "paymentMethodDesc");
			crit.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN);
			// The tip record is found through the original description UUID. Its waiter is kept so
			// the replacement tips go to the same person.
			crit.add(Restrictions.eq("paymentMethodDesc.uuid", desc.getRelatedPaymentMethod() ));

            WaiterTipAccount tip = (WaiterTipAccount) crit.uniqueResult();
            if (tip != null) {
            	waiter = tip.getWaiter();
            	
				// The old tip is zeroed, not deleted, and a local UPDATE_TIP message reports the
				// change.
				tip.setAmount(BigDecimal.ZERO);
				
				session.save(tip);
				
				messageCreatorService.createBackendMessageLocal(tip, MessageAction.UPDATE_TIP);
				
            }
		}
		
		for (PaymentMethodsDescription paymentMethodsDescription : replace) {
			paymentMethodsDescription.setUuid(UUID.randomUUID());
			theOperation.addPaymentMethodsDescription(paymentMethodsDescription);
		}
		
		theOperation.addPaymentMethodsDescription(desc);
		
		// The net effect of the swap is zero: old +100, reversal -100, replacements +100. The sum
		// therefore matches the total afterwards only if it did before.
		BigDecimal sumPayments = theOperation.getPaymentMethodsDescriptions().stream()
				.map(PaymentMethodsDescription::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal totalPayment =  sumPayments.setScale(2, RoundingMode.HALF_EVEN);
		
		BigDecimal total =  theOperation.getTotal().setScale(2, RoundingMode.HALF_EVEN);
		if ( total.compareTo(totalPayment) != 0 ) {
			throw new IllegalStateException("La suma total es diferente al total de la operación.");			
		}
		operationRepository.save(theOperation);
		
		for (PaymentMethodsDescription paymentMethodsDescription : replace) {
			BigDecimal tip =  paymentMethodsDescription.getTip();
			// compareTo returning 1 means the tip is strictly positive.
			if (tip != null && tip.compareTo(BigDecimal.ZERO) == 1) {
				if (waiter == null) {
					// Without a waiter from an old tip record, the new tips go to the current
					// user.
					waiter = getUser();
				}

				WaiterTipAccount waiterTipAccount = new WaiterTipAccount();
				waiterTipAccount.setAmount(tip);
				waiterTipAccount.setUuid(UUID.randomUUID());
				waiterTipAccount.setCreated(LocalDateTime.now());
				waiterTipAccount.setPaymentMethodDesc(paymentMethodsDescription);
				waiterTipAccount.setWaiter(waiter);
				
				waiterTipAccountService.save(waiterTipAccount);
			}
		}
		
	}

	/**
	 * Adds new payment descriptions with fresh UUIDs to a stored operation. Together with the
	 * existing descriptions they must add up to the operation total at two decimals, or
	 * IllegalStateException rolls the change back. Example: a total of 250.004 and payments of 100
	 * and 150 both round to 250.00 and pass.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = IllegalStateException.class)
	public void addPaymentMethodsOperation(Operation operation, Set<PaymentMethodsDescription> payments) throws IllegalStateException {
		
		Operation theOperation = operationRepository.findById(operation.getUuid()).orElse(null);
		
		if(theOperation == null)
			throw new IllegalStateException("No se localizo la operación");

		for (PaymentMethodsDescription paymentMethodsDescription : payments) {
			paymentMethodsDescription.setUuid(UUID.randomUUID());
			theOperation.addPaymentMethodsDescription(paymentMethodsDescription);
		}

		

		BigDecimal sumPayments = theOperation.getPaymentMethodsDescriptions().stream()
				.map(PaymentMethodsDescription::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal totalPayment =  sumPayments.setScale(2, RoundingMode.HALF_EVEN);
		
		BigDecimal total =  theOperation.getTotal().setScale(2, RoundingMode.HALF_EVEN);
		logger.info("totalPayment: "+totalPayment.toString());
		logger.info("total Operation: "+total);
		if ( total.compareTo(totalPayment) != 0 ) {
			throw new IllegalStateException("La suma total es diferente al total de la operación.");			
		}

		operationRepository.save(theOperation);

		
	}

	/**
	 * Saves a payment that arrived in serialized form. When salePayment.getCredit() names an
	 * existing operation, the payment is linked to it through an OperationReferences saved by
	 * operationReferencesService. Otherwise the failure is logged and the payment is saved
	 * unlinked. getCredit() must be UUID text.
	 */
	@Override
	@Transactional
	public Operation savePaymentDeserializer(CreditSalePayment salePayment) {
		
		Operation credit = operationRepository.findById(UUID.fromString(salePayment.getCredit())).orElse(null);
		
		if (Objects.nonNull(credit)) {
			salePayment = operationRepository.save(salePayment);
			OperationReferences referencesTo = new OperationReferences(credit, salePayment);		
			operationReferencesService.saveOperationReferences(credit, referencesTo);
		}else {
			logger.error("CreditSalePaymentSerializer > not deserializer message, not find Credit to CreditSalePayment with uuid: "+salePayment.getUuid().toString());
			salePayment = operationRepository.save(salePayment);
		}
		return salePayment;
	}

	/**
	 * True when par differs from the highest partiality recorded for the credit, false when it
	 * equals it. With no payments the last partiality is 0, so any non-zero par gives true.
	 * Example: last 3 and par 4 give true; par 3 gives false.
	 */
	@Override
	public Boolean isLastParciality(UUID credit, BigDecimal par) {
		BigDecimal lastPar = getLastParciality(credit);
		if(Objects.nonNull(lastPar)) return (par.compareTo(lastPar) != 0)?true:false;
		return false;
	}

	/**
	 * Native SQL: the highest numeric partiality among the operations referenced from the credit
	 * through valid references. Zero is returned when there are none, because MAX over no rows is
	 * null.
	 */
	@Override
	@Transactional
	public BigDecimal getLastParciality(UUID credit) {
		Session s = entityManager.unwrap(Session.class);
		Query q = s.createNativeQuery("select MAX(o.pos_operation_numeric_partiality) from pos_operation_references_to r\r\n"
				+ "\tinner join pos_operation o on r.references_to_uuid = o.uuid\r\n"
				+ "\twhere r.references_from_uuid = :id and r.pos_operation_references_is_valid\r\n");
		q.setParameter("id", credit);
		BigDecimal lastPar = (BigDecimal)q.getSingleResult();
		if(Objects.nonNull(lastPar)) return lastPar;
		return BigDecimal.ZERO;
	}

	/**
	 * Pages the current owner's OPEN credits in one enterprise for one taxPayerCode, given under
	 * the client key. Optional filters are a date range and a folio substring, and rows are
	 * ordered by due date, latest first. Each row gets paidAmount, remainingQty as total minus
	 * paid, and recommendedParciality as the last partiality plus one.
	 */
	@Override
	@Transactional
	public PagePos<Map<String, Object>> searchCreditsByClient(int pageNumber, int pageSize, Map<String, Object> filtros) {
		User owner = getOwner();	
		
		Session session = entityManager.unwrap(Session.class);
        Enterprise enterprise=(Enterprise) filtros.get("enterprise");
        String folio = (String) filtros.get("folio");
        // client is required: UUID.fromString throws on a missing or malformed value.
        UUID client = UUID.fromString((String) filtros.get("client"));
		
		Criteria criteria = session.createCriteria(Credit.class)
					.createAlias("audit.createdBy", "createdBy", JoinType.LEFT_OUTER_JOIN)
					.createAlias("taxPayerCode", "taxPayerCode", JoinType.LEFT_OUTER_JOIN)
					.createAlias("receiver", "receiver",JoinType.LEFT_OUTER_JOIN)
					.add( Restrictions.eq("status", OperationStatus.OPEN));
		
		if(filtros.containsKey("startDate") && filtros.get("startDate")!=null && filtros.get("startDate")!=""
				&& !filtros.get("startDate").toString().isEmpty() && filtros.containsKey("endDate") &&
				filtros.get("endDate")!=null && filtros.get("endDate")!="" && !filtros.get("endDate").toString().isEmpty()) {
			LocalDateTime startDate = LocalDateTime.parse(filtros.get("startDate").toString());
			LocalDateTime endDate = LocalDateTime.parse(filtros.get("endDate").toString());
			criteria.add(Restrictions.ge("audit.createdOn", startDate));
			criteria.add(Restrictions.lt("audit.createdOn", endDate));
		}
				
		if(client != null) criteria.add(Restrictions.eq("taxPayerCode.uuid", client));
		if(folio != null && !folio.isEmpty()) criteria.add(Restrictions.ilike("folio", folio, MatchMode.ANYWHERE));

		criteria.add( Restrictions.eq("owner", owner));
		criteria.add( Restrictions.eq("enterprise", enterprise));
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		Map<String,List<Map<String, Object>>> filters = new HashMap<String,List<Map<String,Object>>>();
		List<Map<String, Object>> folios = new ArrayList<>();
		filters.put("folios", folios);
		List<Map<String, Object>> clients = new ArrayList<>();
		ProjectionList projectionList = Projections.projectionList();
		projectionList.add(Projections.property("folio").as("folio"))
		.add(Projections.property("total").as("total"))
		.add(Projections.property("uuid").as("uuid"))
		.add(Projections.property("dueDate").as("dueDate"))
		.add(Projections.property("status").as("status"))
		;
		criteria.setProjection(null);
		criteria.addOrder(Order.desc("dueDate"));
		criteria.setProjection(projectionList);
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		if (count != 0) {
			PagePos<Map<String,Object>> page = new PagePos<Map<String,Object>>();
			List<Map<String,Object>> results = criteria.list();
			for(Map<String,Object> map : results) {
				// Two native queries run per row. Example: total 1000 with valid payments of 250
				// and 150 gives paidAmount 400 and remainingQty 600, and with a last partiality of
				// 2, recommendedParciality is 3.
				BigDecimal totalpaid = this.getSumOfPaymentsToCreditSell((UUID) map.get("uuid"));
				
				map.put("paidAmount", totalpaid);
				// total is parsed from its string form, so any numeric type the projection returns
				// works.
				map.put("remainingQty",new BigDecimal(map.get("total").toString()).subtract(totalpaid));
				map.put("recommendedParciality", getLastParciality((UUID)map.get("uuid")).add(BigDecimal.ONE));
				
			}		
			
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			page.setFilters(filters);
			return page;
		} else {
			PagePos<Map<String,Object>> page = new PagePos<Map<String,Object>>();
			page.setRequest(new ArrayList<Map<String,Object>>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			
			return page;
		}
	}
	
	/**
	 * Native SQL sum of the payment description amounts of operations referenced from the credit
	 * through valid references. Zero is returned when there are none. The result goes through
	 * toString, so whatever numeric type the driver returns becomes a BigDecimal.
	 */
	public BigDecimal getSumOfPaymentsToCreditSell(UUID idC) {
		Session s = entityManager.unwrap(Session.class);
		Query q = s.createNativeQuery("select sum(d.amount) from pos_payment_methods_description d\r\n"
				+ "\tinner join pos_operation_references_to r on r.references_to_uuid = d.operation_uuid\r\n"
				+ "\tinner join pos_operation p on p.uuid =  r.references_from_uuid\r\n"
				+ "where r.references_from_uuid=:idC and r.pos_operation_references_is_valid;");
		q.setParameter("idC", idC);
		Object r = q.getSingleResult();
		if(Objects.nonNull(r)) {
			BigDecimal sum = new BigDecimal(r.toString());
			return sum;
		}
		return BigDecimal.ZERO;
	}
}
