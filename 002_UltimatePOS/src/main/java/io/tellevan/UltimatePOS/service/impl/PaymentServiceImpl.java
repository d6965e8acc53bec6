/*
 * Records client payments against credit accounts and reverses or cancels them, using Hibernate
 * Criteria on the Session unwrapped from the JPA EntityManager. createPayment builds an open
 * payment whose whole amount is available as income, takes a folio, then creates a balance and a
 * detail record. updateIncome and updateOutcome move amounts between a payment's income and
 * outcome and set its status. deleteParcial reverses credit-sale payments: it puts the amount back
 * on the client's credit account, balance and payment, invalidates the reference, appends a
 * negating payment-method entry and notifies the place's channel. The remaining methods run read
 * queries: paged listings with filter facets, neighbouring partialities and a payment's credit
 * payments.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.PaymentStatus;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.CreditPaymentDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentDTO;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.OperationReferencesDTO;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.ReferencesFromDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.service.ClientPaymentBalanceService;
import io.tellevan.UltimatePOS.service.CreditAccountService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationReferencesService;
import io.tellevan.UltimatePOS.service.PaymentDetailsService;
import io.tellevan.UltimatePOS.service.PaymentService;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ChannelService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaymentServiceImpl implements PaymentService {

	/**
	 * Every method unwraps this to a Hibernate Session, so it must be backed by Hibernate.
	 */
	private EntityManager entityManager;

	private PaymentDetailsService paymentDetailsService;

	private ClientPaymentBalanceService clientPaymentBalanceService;

	private CreditAccountService creditAccountService;

	private OperationReferencesService operationReferencesService;

	private MessageCreatorService messageCreatorService;

	private FolioService folioService;

	private ChannelService channelService;

	@Autowired
	public void setOperationReferencesService(OperationReferencesService operationReferencesService) {
		this.operationReferencesService = operationReferencesService;
	}

	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	@Autowired
	public void setChannelService(ChannelService channelService) {
		this.channelService = channelService;
	}

	@Autowired
	public void setCreditAccountService(CreditAccountService creditAccountService) {
		this.creditAccountService = creditAccountService;
	}

	@Autowired
	public void setEntityManager(ClientPaymentBalanceService clientPaymentBalanceService) {
		this.clientPaymentBalanceService = clientPaymentBalanceService;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setEntityManager(PaymentDetailsService paymentDetailsService) {
		this.paymentDetailsService = paymentDetailsService;
	}

	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}

	@Override
	@Transactional
	public Optional<Payment> get(UUID id) {
		// uniqueResult returns null when no row matches, which becomes an empty Optional; more
		// than one match makes Hibernate throw.
		Session s = entityManager.unwrap(Session.class);

		Payment p = (Payment) s.createCriteria(Payment.class).add(Restrictions.eq("uuid", id)).uniqueResult();

		return Optional.ofNullable(p);

	}

	@Override
	@Transactional
	public Optional<Payment> get(String id) {
		Session s = entityManager.unwrap(Session.class);

		// UUID.fromString throws IllegalArgumentException for a malformed id before any query
		// runs.
		Payment p = (Payment) s.createCriteria(Payment.class).add(Restrictions.eq("uuid", UUID.fromString(id)))
				.uniqueResult();

		return Optional.ofNullable(p);
	}

	@Override
	public Iterable<Payment> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {

	}

	@Override
	public void clearSession() {
		Session s = entityManager.unwrap(Session.class);
		// Rolls back the session's current transaction first, then clear detaches every managed
		// entity without flushing, so pending changes are dropped rather than written.
		s.getTransaction().rollback();
		s.clear();
	}

	@Override
	@Transactional
	public Payment save(Payment entity) {
		Session s = entityManager.unwrap(Session.class);
		// saveOrUpdate inserts a transient entity or reattaches a detached one; the SQL runs at
		// flush or commit.
		s.saveOrUpdate(entity);
		return null;
	}

	@Override
	public Payment getPayment(PaymentDTO parent, User usr, ThirdPartie client, UUID creditAccount,
			HashMap<UUID, String> creditsPlaces, Enterprise enterprise) {
		Session s = entityManager.unwrap(Session.class);
		Payment p = null;

		// When the DTO names an existing payment, it is loaded and returned as is (null if none
		// matches) and nothing is created; setMaxResults(1) keeps uniqueResult from failing on
		// duplicates.
		if (Objects.nonNull(parent.getUuidPayment())) {
			Criteria c = s.createCriteria(Payment.class).add(Restrictions.eq("uuid", UUID.fromString(parent.getUuidPayment()))).setMaxResults(1);
			p = (Payment) c.uniqueResult();
			return p;
		}	

		p = createPayment(parent, usr, client, creditAccount, creditsPlaces, enterprise);
		return p;
	}

	public Payment createPayment(PaymentDTO parent, User usr, ThirdPartie client, UUID creditAccount,
			HashMap<UUID, String> creditsPlaces, Enterprise enterprise) {
		// A new payment starts OPEN with income equal to the full amount and zero outcome, meaning
		// the whole sum is still available to apply to credits.
		Payment payment = new Payment();

		payment.setUuid(UUID.randomUUID());
		payment.setTotal(parent.getAmount());
		payment.setClient(client);
		payment.setAccount(creditAccount);
		payment.setIncome(parent.getAmount());
		payment.setOutcome(BigDecimal.ZERO);
		payment.setStatus(PaymentStatus.OPEN);
		payment.setOperationDate(parent.getOperationDate());
		payment.setPaymentMethod(UUID.fromString(parent.getPaymentMethodUuid()));
		payment.setReference(parent.getReference());
		payment.setTaxPayerCode(client.getTaxPayerCode());
		payment.setEnterprise(enterprise.getUuid());
		// The folio is consumed from the enterprise's CREDIT_PAYMENT sequence before saving, so
		// the stored payment already carries it.
		String folio = folioService.consumeFolioWith(enterprise, TypeFolio.CREDIT_PAYMENT);
		payment.setFolio(folio);
		Audit audit = new Audit();
		audit.setCreatedOn(LocalDateTime.now());
		payment.setAudit(audit);
		// Saved before the balance and detail records are built, since both are created from this
		// payment.
		save(payment);

		ClientPaymentBalance creditPaymentBalance = clientPaymentBalanceService.get(client, usr, payment);

		paymentDetailsService.create(payment, creditPaymentBalance, client, usr);

		for (String s : creditsPlaces.values()) {

		}

		return payment;

	}

	@Override
	public void updateIncome(Payment p, BigDecimal qty) {
		// Puts qty back into income and takes it out of outcome, e.g. income 50, outcome 150, qty
		// 30 gives 80 and 120; a CLOSE payment reopens because money is available again.
		p.setIncome(p.getIncome().add(qty));
		p.setOutcome(p.getOutcome().subtract(qty));
		if (p.getStatus().equals(PaymentStatus.CLOSE))
			p.setStatus(PaymentStatus.OPEN);

	}

	@Override
	public void updateOutcome(Payment p, BigDecimal qty) {
		// Moves qty from income to outcome, e.g. income 30, qty 30 gives 0 and the payment closes;
		// compareTo treats 0.00 as zero, and a negative result leaves the status unchanged.
		p.setIncome(p.getIncome().subtract(qty));
		p.setOutcome(p.getOutcome().add(qty));
		if (p.getIncome().compareTo(BigDecimal.ZERO) == 0)
			p.setStatus(PaymentStatus.CLOSE);

	}

	@Override
	@Transactional
	public void deleteParcial(List<UUID> ids, ThirdPartie _client, Enterprise _enterprise, User usr) {
		// Each returned reference links a credit (referencesFrom) to a credit-sale payment
		// operation (referencesTo) and is reversed on its own.
		List<OperationReferences> listReferences = operationReferencesService.isOkCreditSalePaymentById(ids);
		Operation operation = null;
		Payment payment = null;
		CreditAccount creditAccount = null;
		BigDecimal qtyToAdjust = null;
		Place place = null;

		for (OperationReferences operationReferences : listReferences) {
			operation = operationReferences.getReferencesTo();
			payment = operation.getPayment();
			place = operationReferences.getReferencesFrom().getPlace();
			Optional<Channel> channel = channelService.getChannelByPlace(place);
			// The operation's paid amount is the single figure pushed through the credit account,
			// client balance, payment detail and payment below.
			qtyToAdjust = operation.getPayedAmount();

			// The account is looked up from the client and enterprise arguments, not from the
			// reference, so every id must belong to that client.
			creditAccount = creditAccountService.getcreditAccountForClient(_client, _enterprise);
			// Adds the reversed amount to the account's amountUsed.
			creditAccount.setAmountUsed(creditAccount.getAmountUsed().add(qtyToAdjust));
			creditAccountService.save(creditAccount);

			ClientPaymentBalance balance = clientPaymentBalanceService.updateOutcome(_client, usr, qtyToAdjust);

			paymentDetailsService.create(payment, balance, _client, usr, qtyToAdjust);

			// Returns the amount to the payment's income, reopening it if it had been closed.
			updateIncome(payment, qtyToAdjust);
			save(payment);

			// An invalid reference no longer counts in haveActivePayAssociated or
			// getCreditPaymentsByPaymentUuid, both of which filter on validity.
			operationReferences.setIsValid(false);

			// Reversal entry that negates the original payment method amount
			PaymentMethodsDescription np = new PaymentMethodsDescription();
			// Only the first payment-method entry is reversed; next() throws
			// NoSuchElementException if the operation has none.
			PaymentMethodsDescription old = operation.getPaymentMethodsDescriptions().iterator().next();
			np.setUuid(UUID.randomUUID());
			np.setAmount(old.getAmount().negate());
			np.setOperation(old.getOperation());
			np.setPaymentMethod(old.getPaymentMethod());
			np.setReference(old.getReference());
			np.setTip(old.getTip());
			// Links the reversal to the entry it negates, so the two net to zero for the
			// operation.
			np.setRelatedPaymentMethod(old.getUuid());
			Audit a = new Audit();
			a.setCreatedOn(LocalDateTime.now());
			a.setCreatedBy(usr);
			np.setAudit(a);

			// The reversal, the CANCEL status and the invalid flag are persisted together by
			// saving the reference with the updated operation attached.
			operation.getPaymentMethodsDescriptions().add(np);
			operation.setStatus(OperationStatus.CANCEL);
			operationReferences.setReferencesTo(operation);
			operationReferencesService.save(operationReferences);

			// Messages are sent only when the place has a channel: first the updated operation,
			// then a references DTO marking this credit link invalid.
			if (channel.isPresent()) {
				List<Channel> channels = Arrays.asList(channel.get());
				messageCreatorService.createBackendMessage(operation, MessageAction.UPDATE_PAYMENT, channels);
				
				List<ReferencesFromDTO> rfDto = new ArrayList<>();
				ReferencesFromDTO r = new ReferencesFromDTO();
				r.setReferencesFrom(operationReferences.getReferencesFrom().getUuid().toString());
				r.setValid(false);
				rfDto.add(r);
				
				OperationReferencesDTO opDTO = new OperationReferencesDTO();
				opDTO.setReferencesFrom(rfDto);
				opDTO.setReferencesTo(operation.getUuid().toString());
				messageCreatorService.createBackendMessage( opDTO, MessageAction.CANCEL_A_PAYMENT_IN_MULTI, channels);
			}

			creditAccount = null;
			qtyToAdjust = null;
		}
	}

	@Override
	public Payment getPayment(UUID payment) {
		Session session = entityManager.unwrap(Session.class);
		// The left outer join keeps payments that have no client; returns null when the uuid
		// matches nothing.
		Criteria cr = session.createCriteria(Payment.class).createAlias("client", "client", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", payment)).setMaxResults(1);
		Payment c = (Payment) cr.uniqueResult();
		return c;
	}

	@Override
	public Boolean haveActivePayAssociated(UUID payment) {
		Session session = entityManager.unwrap(Session.class);
		// Counts the payment's operations that still have a valid reference
		Query q = session.createNativeQuery(
				"select COUNT(*) from tbl_payment p \r\n"
						+ "\tinner join pos_operation o on o.payments_uuid_uuid = p.payment_uuid_uuid\r\n"
						+ "\tinner join pos_operation_references_to r on o.uuid=r.references_to_uuid\r\n"
						+ "where p.payment_uuid_uuid= :id and r.pos_operation_references_is_valid;");
		q.setParameter("id", payment);
		Object p = q.getSingleResult();
		BigDecimal qty = BigDecimal.ZERO;
		// The COUNT result's Java type depends on the driver, so it is converted through its
		// string form; any non-zero count means an operation still has a valid reference.
		if (Objects.nonNull(p))
			qty = new BigDecimal(p.toString());

		if (qty.compareTo(BigDecimal.ZERO) == 0)
			return false;

		return true;
	}

	@Override
	@Transactional
	public Boolean cancelPayment(UUID payment, User usr) {
		Session session = entityManager.unwrap(Session.class);
		Payment _payment = getPayment(payment);

		ThirdPartie c = _payment.getClient();

		// Whatever income is still unapplied goes back to the client balance and is logged as a
		// detail, e.g. total 100 with income 40 updates the balance by 40 and leaves outcome 100,
		// income 0.
		ClientPaymentBalance b = clientPaymentBalanceService.updateIncome(c, usr, _payment.getIncome());
		paymentDetailsService.create(_payment, b, c, usr, _payment.getIncome(), null);
		_payment.setIncome(BigDecimal.ZERO);
		_payment.setOutcome(_payment.getTotal());
		_payment.setStatus(PaymentStatus.CANCELED);
		save(_payment);

		for (CreditSalePayment payment2 : _payment.getPayments()) {

		}

		return true;
	}

	@Override
	public List<Payment> getActivePayments(UUID client) {
		Session s = entityManager.unwrap(Session.class);

		// The inner join on client means payments without one are skipped; CLOSE and CANCELED
		// payments are excluded.
		Criteria c = s.createCriteria(Payment.class)
				.createAlias("client", "client")
				.add(Restrictions.eq("status", PaymentStatus.OPEN))
				.add(Restrictions.eq("client.uuid", client));
		List<Payment> payments = c.list();
		return payments;
	}

	@Override
	public PagePos<Map<String, Object>> getAllPaymentsByEnterprise(UUID enterprise, int pageNumber, int pageSize, Map<String, Object> filtros) {
		Session s = entityManager.unwrap(Session.class);

		Criteria criteria = s.createCriteria(Payment.class);
		criteria.createAlias("client", "client");
		criteria.createAlias("client.enterprise", "enterprise");

		// filtros must hold lists under "status" and "clients"; each status map's "status" value
		// must be a PaymentStatus name or valueOf throws, and the chosen values are OR'ed.
		List<Map<String, String>> typesReceived = (List<Map<String, String>>) filtros.get("status");
		if (!typesReceived.isEmpty()) {
			Disjunction statusOr = Restrictions.disjunction();
			for (Map<String, String> type : typesReceived) {
				statusOr.add(Restrictions.eq("status", PaymentStatus.valueOf(type.get("status"))));
			}
			criteria.add(statusOr);
		}

		if (!StringUtils.isEmpty((String) filtros.get("reference"))) {
			criteria.add(Restrictions.eq("reference", (String) filtros.get("reference")));
		}

		List<Map<String, String>> clientsReceived = (List<Map<String, String>>) filtros.get("clients");
		// Each client map supplies a "uuid" string; matching any listed client is enough.
		if (!clientsReceived.isEmpty()) {
			Disjunction clientOr = Restrictions.disjunction();
			for (Map<String, String> client : clientsReceived) {
				clientOr.add(Restrictions.eq("client.uuid", UUID.fromString(client.get("uuid"))));
			}
			criteria.add(clientOr);
		}

		if (!StringUtils.isEmpty((String) filtros.get("reference"))) {
			criteria.add(Restrictions.eq("reference", (String) filtros.get("reference")));
		}

		criteria.add(Restrictions.eq("enterprise.uuid", enterprise));
		// Counts rows under the same restrictions the page will use, before any projection or
		// paging is set.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

		Long numPages;

		// Rounds the page count up, e.g. 45 rows at size 20 gives 2 remainder 5, so 3 pages; 40
		// rows gives exactly 2; a pageSize of 0 throws ArithmeticException.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}

		// pageNumber is zero-based, e.g. page 2 of size 20 starts at row 40.
		int initPage = pageNumber * pageSize;

		// The same Criteria is reused for each query, so the previous projection is cleared before
		// the next is set.
		criteria.setProjection(null);

		Map<String, List<Map<String, Object>>> filters = new HashMap<>();

		// Grouping by status yields the distinct statuses among the filtered payments, returned as
		// maps keyed "status" for the filter facets.
		ProjectionList projectionList1Status = Projections.projectionList();
		projectionList1Status
				.add(Projections.groupProperty("status").as("status"));
		criteria.setProjection(projectionList1Status);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> status = criteria.list();
		filters.put("status", status);
		criteria.setProjection(null);

		// Distinct client uuid and name pairs among the filtered payments, giving the client
		// facet.
		ProjectionList projectionList2Clients = Projections.projectionList();
		projectionList2Clients
				.add(Projections.groupProperty("client.uuid").as("uuid"))
				.add(Projections.groupProperty("client.name").as("name"));
		criteria.setProjection(projectionList2Clients);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> names = criteria.list();
		filters.put("clients", names);
		criteria.setProjection(null);

		String order_type = (String) filtros.get("order_type");
		String order_value = (String) filtros.get("order_value");

		// Without both order fields the newest payments come first; otherwise order_value is used
		// directly as the property path, and an order_type other than asc or desc adds no
		// ordering.
		if (StringUtils.isEmpty(order_type) || StringUtils.isEmpty(order_value)) {
			criteria.addOrder(Order.desc("audit.createdOn"));
		} else {
			switch (order_type) {
			case "asc":
				criteria.addOrder(Order.asc(order_value));
				break;
			case "desc":
				criteria.addOrder(Order.desc(order_value));
				break;
			}
		}

		// Offset and limit are set only now, so the count and facet queries above covered every
		// matching row.
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);

		// Each row becomes a map keyed by these aliases, with "client" holding the client's name.
		ProjectionList projectionList = Projections.projectionList();
		projectionList
				.add(Projections.property("total").as("total"))
				.add(Projections.property("audit.createdOn").as("created_on"))
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("operationDate").as("operation_date"))
				.add(Projections.property("income").as("income"))
				.add(Projections.property("outcome").as("outcome"))
				.add(Projections.property("reference").as("reference"))
				.add(Projections.property("client.name").as("client"))
				.add(Projections.property("status").as("status"))
				.add(Projections.property("folio").as("folio"));
		criteria.setProjection(projectionList);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

		// With no rows the list query is skipped and the page gets an empty list, zero pages and
		// no filters.
		if (count != 0) {
			PagePos<Map<String, Object>> page = new PagePos<>();
			List<Map<String, Object>> results = criteria.list();
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			page.setFilters(filters);

			return page;
		} else {
			PagePos<Map<String, Object>> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);

			return page;
		}
	}
	
	@Override
	public List<OperationReferences> previousPartialityInvoice(UUID credito, BigDecimal partiality) {
		Session s = entityManager.unwrap(Session.class);
		// Finds the nearest earlier instalment: credit-sale payment operations of this credit with
		// a lower partiality, highest first, one row. With partialities 1, 2, 3 and partiality 3
		// it returns 2; the list is empty if none is lower.
		Criteria c = s.createCriteria(OperationReferences.class)
			.createAlias("referencesTo", "rT")
			.createAlias("referencesFrom", "rF")
			.add(Restrictions.eq("rF.uuid", credito))
			.add(Restrictions.eq("rT.class", CreditSalePayment.class))
			.add(Restrictions.lt("rT.partiality", partiality))
			.addOrder(Order.desc("rT.partiality"))
			.setFirstResult(0)
			.setMaxResults(1);
		
		List<OperationReferences> o = c.list();
		return o;
	}

	@Override
	public List<OperationReferences> nextPartialityInvoice(UUID credito, BigDecimal partiality) {
		Session s = entityManager.unwrap(Session.class);
		// Mirror of the previous query: strictly higher partiality in ascending order, so
		// partiality 1 among 1, 2, 3 returns 2, and 3 returns an empty list.
		Criteria c = s.createCriteria(OperationReferences.class)
			.createAlias("referencesTo", "rT")
			.createAlias("referencesFrom", "rF")
			.add(Restrictions.eq("rF.uuid", credito))
			.add(Restrictions.eq("rT.class", CreditSalePayment.class))
			.add(Restrictions.gt("rT.partiality", partiality))
			.addOrder(Order.asc("rT.partiality"))
			.setFirstResult(0)
			.setMaxResults(1);
		
		List<OperationReferences> o = c.list();
		
		return o;
	}

	@Override
	public List<CreditPaymentDTO> getCreditPaymentsByPaymentUuid(UUID paymentUuid) {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projectionList = Projections.projectionList();

		// Aliases must match CreditPaymentDTO property names for AliasToBeanResultTransformer;
		// varBigDecimal1 and varBigDecimal2 are exposed as paid and remaining amounts.
		projectionList
			.add(Projections.property("uuid").as("uuid"))
			.add(Projections.property("total").as("amount"))
			.add(Projections.property("credit.uuid").as("creditUuid"))
			.add(Projections.property("credit.folio").as("creditFolio"))
			.add(Projections.property("credit.total").as("creditAmount"))
			.add(Projections.property("partiality").as("partiality"))
			.add(Projections.property("varBigDecimal1").as("paidAmount"))
			.add(Projections.property("varBigDecimal2").as("remainingAmount"));
		
		// Walks from each credit-sale payment to its credit relationship and on to a Credit; only
		// valid relationships count, so payments reversed by deleteParcial drop out.
		Criteria criteria = session.createCriteria(CreditSalePayment.class)
				.createAlias("payment", "payment", JoinType.LEFT_OUTER_JOIN)
				.createAlias("referencesFrom", "creditRelationship", JoinType.LEFT_OUTER_JOIN)
				.createAlias("creditRelationship.referencesFrom", "credit", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("credit.class", Credit.class))
				.add(Restrictions.eq("creditRelationship.isValid", true))
				.add(Restrictions.eq("payment.uuid", paymentUuid))
				.setProjection(projectionList)
				.setResultTransformer(new AliasToBeanResultTransformer(CreditPaymentDTO.class));
		
		return criteria.list();
	}

}
