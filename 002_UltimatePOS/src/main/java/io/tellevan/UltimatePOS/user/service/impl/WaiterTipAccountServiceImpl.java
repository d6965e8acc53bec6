/*
 * Keeps a ledger of waiter tip accounts. Each positive tip on a payment method description becomes
 * an account row, and cancelling an operation zeroes its accounts. The create path and the cancel
 * path both save locally, then pass the account to MessageCreatorService with CREATE_TIP or
 * UPDATE_TIP. Queries treat an account with a positive amount as unpaid. They narrow it by place,
 * cash-out, waiter or register, joining through the payment method description to its operation.
 * Criteria queries unwrap the EntityManager to a Hibernate Session inside a transaction.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.TipScheme;
import io.tellevan.UltimatePOS.domain.dto.TaxDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.WaiterTipAccount;
import io.tellevan.UltimatePOS.user.repository.WaiterTipAccountRepository;
import io.tellevan.UltimatePOS.user.service.WaiterTipAccountService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WaiterTipAccountServiceImpl extends BaseServiceImpl implements WaiterTipAccountService {
	private EntityManager entityManager;
	private WaiterTipAccountRepository acountRepository;
	private MessageCreatorService messageCreatorService;

	@Autowired
	public void setAcountRepository(WaiterTipAccountRepository acountRepository) {
		this.acountRepository = acountRepository;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	@Override
	public Optional<WaiterTipAccount> get(String id) {
		return acountRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<WaiterTipAccount> getAll() {
		return acountRepository.findAll();
	}

	@Override
	public void delete(String id) {
		acountRepository.deleteById(UUID.fromString(id));
	}

	@Override
	public WaiterTipAccount save(WaiterTipAccount entity) {
		return acountRepository.save(entity);
	}

	@Override
	public WaiterTipAccount saveObjectFromMessage(WaiterTipAccount entity) {
		return acountRepository.save(entity);
	}

	@Override
	public WaiterTipAccount getByWaiter(User user) {
		return acountRepository.findByWaiter(user);
	}

	@Override
	@Transactional
	public List<WaiterTipAccount> getTipsNotPayed(CashOut cashOut, TipScheme scheme, Place place) {
		// Keeps only accounts of waiters assigned to the given place, through the waiter's places
		// collection.
		Session session = entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(WaiterTipAccount.class)
				.createAlias("waiter", "waiter")
				.createAlias("waiter.places", "places")
				.add(Restrictions.gt("amount", BigDecimal.ZERO));
		crit.add(Restrictions.eq("places.uuid", place.getUuid()));

		// Under the TURN scheme the accounts are limited to operations of the given cash-out;
		// every other scheme ignores cashOut and returns all positive accounts for the place.
		switch (scheme) {
			case TURN:
				crit.createAlias("paymentMethodDesc", "paymentMethodDesc")
						.createAlias("paymentMethodDesc.operation", "operation")
						.add(Restrictions.eq("operation.cashOut", cashOut));
				break;
			default:
				break;
		}
		List<WaiterTipAccount> paymentMethods = crit.list();
		return paymentMethods;
	}

	@Override
	@Transactional
	public PagePos<WaiterTipAccount> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		Session session = entityManager.unwrap(Session.class);
		// The inner joins drop accounts that have no payment description or operation, and the
		// status check keeps only accounts from open cash-outs.
		Criteria crit = session
				.createCriteria(WaiterTipAccount.class)
				.createAlias("waiter", "waiter")
				.createAlias("paymentMethodDesc", "paymentMethodDesc")
				.createAlias("paymentMethodDesc.operation", "operation")
				.createAlias("operation.cashOut", "cashOut", JoinType.LEFT_OUTER_JOIN)
				.createAlias("operation.register", "register", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.gt("amount", BigDecimal.ZERO))
				//get just accounts from cashout open
				.add(Restrictions.eq("cashOut.status", CashoutStatus.OPEN));

		// The recognised filter keys are scheme (a TaxDTO), place (a uuid string), waiter (a User)
		// and register (a Register); a missing key adds no restriction.
		TaxDTO scheme = (TaxDTO) filtros.get("scheme");

		String place = (String) filtros.get("place");
		if (place != null) {
			crit.createAlias("operation.place", "place")
					.add(Restrictions.eq("place.uuid", UUID.fromString(place)));
		}

		// A scheme whose name equals TipScheme.ALL adds no filter; any other scheme's uuid is
		// matched against the cash-out uuid.
		if (scheme != null && !scheme.getName().equals(TipScheme.ALL.toString())) {
			crit.add(Restrictions.eq("cashOut.uuid", scheme.getUuid()));
		}

		User waiter = (User) filtros.get("waiter");
		if (waiter != null) {
			crit.add(Restrictions.eq("waiter", waiter));
		}

		Register register = (Register) filtros.get("register");
		if (register != null) {
			crit.add(Restrictions.eq("operation.register", register));
		}

		// Counts over all filters before paging; pages round up, so 21 rows at pageSize 10 give 3
		// pages, and pageNumber is zero-based.
		Long count = (Long) crit.setProjection(Projections.rowCount()).uniqueResult();

		Long numPages;
		if (count % pageSize == 0) {
			numPages = (count / pageSize);
		} else {
			numPages = (count / pageSize) + 1;
		}
		int initPage = pageNumber * pageSize;

		//get filters for cashout from this account
		crit.setProjection(null);
		crit.setResultTransformer(Criteria.ROOT_ENTITY);
		HashMap<String, List<Map<String, Object>>> filters = new HashMap<>();

		// Distinct on the first projection makes the select distinct over key and name together.
		// This gives one entry per cash-out, drawn from all matching rows rather than only the
		// current page.
		crit.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("cashOut.uuid").as("key")))
				.add(Projections.property("cashOut.dayConsecutive").as("name")));
		// setProjection resets the transformer, so the map transformer is set after it; each map
		// holds key and name.
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> cashOuts = crit.list();
		filters.put("cashOuts", cashOuts);

		//get filters for waiters from this account
		crit.setProjection(null);
		crit.setResultTransformer(Criteria.ROOT_ENTITY);
		crit.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("waiter.uuid").as("key")))
				.add(Projections.property("waiter.userName").as("name")));
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> waiters = crit.list();
		filters.put("waiters", waiters);

		//get filters for register from this account
		crit.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("register.uuid").as("key")))
				.add(Projections.property("register.name").as("name")));
		// The register join is outer, so an operation without a register yields an entry whose key
		// and name are null.
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> registers = crit.list();
		filters.put("registers", registers);


		//get data
		crit.setProjection(null);
		// With the projection cleared, the page query returns whole WaiterTipAccount entities
		// again.
		crit.setResultTransformer(Criteria.ROOT_ENTITY);
		crit.setFirstResult(initPage);
		crit.setMaxResults(pageSize);
		// Ordering by uuid gives a stable order, so consecutive pages do not overlap.
		crit.addOrder(org.hibernate.criterion.Order.asc("uuid"));
		PagePos<WaiterTipAccount> page = new PagePos<>();
		// With zero rows the data query is skipped and no filter lists are attached to the page.
		if (count != 0) {
			page.setRequest(crit.list());
			page.setFilters(filters);
		} else {
			page.setRequest(new ArrayList<>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}

	@Override
	@Transactional
	public List<User> getUserHasTipsNotPayed(String place) {
		Session session = entityManager.unwrap(Session.class);
		// The joins to places and to the outer-joined drawals can produce several rows per
		// account, and the waiter is not made distinct, so a user can appear more than once.
		Criteria crit = session.createCriteria(WaiterTipAccount.class)
				.createAlias("waiter", "waiter")
				.createAlias("waiter.places", "places")
				.createAlias("drawals", "drawals", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.gt("amount", BigDecimal.ZERO));

		// The place string must be a valid uuid, or UUID.fromString throws.
		crit.add(Restrictions.eq("places.uuid", UUID.fromString(place)));

		crit.setProjection(Projections.property("waiter"));
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, User>> map = crit.list();
		List<User> users = new ArrayList<>();

		// Each result row is a map, and all of its values are collected as users in row order.
		map.forEach(e -> e.entrySet().forEach(i->users.add(i.getValue())));

		return users;
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}

	@Override
	public Map<String, Object> saveByPaymentMethodsAndWaiter(Set<PaymentMethodsDescription> payments,
			User waiter) {
		Map<String, Object> response = new HashMap<>();
		for (PaymentMethodsDescription paymentMethodsDescription : payments) {
			BigDecimal tip = paymentMethodsDescription.getTip();
			// compareTo returning 1 means strictly greater than zero, so null and zero tips create
			// no account; tips of 5.00, 0 and null create one account.
			if (tip != null && tip.compareTo(BigDecimal.ZERO) == 1) {
				WaiterTipAccount waiterTipAccount = new WaiterTipAccount();
				waiterTipAccount.setAmount(tip);
				waiterTipAccount.setUuid(UUID.randomUUID());
				waiterTipAccount.setCreated(LocalDateTime.now());
				waiterTipAccount.setPaymentMethodDesc(paymentMethodsDescription);
				waiterTipAccount.setWaiter(waiter);
				// The account is saved before the backend message is built from it.
				save(waiterTipAccount);
				//send waiterTipAccount to create in backend
				messageCreatorService.createBackendMessageLocal(waiterTipAccount,
						MessageAction.CREATE_TIP);
			}
		}
		return response;
	}

	@Override
	@Transactional
	public void cancelAllTipFromOperation(Operation operation) {
		// crit for cancel all tip from operation
		Session session = entityManager.unwrap(Session.class);
		// Finds every still-positive account tied to any payment description of the operation.
		Criteria crit = session.createCriteria(WaiterTipAccount.class)
				.createAlias("paymentMethodDesc", "paymentMethodDesc")
				.add(Restrictions.gt("amount", BigDecimal.ZERO))
				.add(Restrictions.eq("paymentMethodDesc.operation", operation));

		List<WaiterTipAccount> waiterTipAccounts = crit.list();
		if (waiterTipAccounts == null) {
			return;
		}
		for (WaiterTipAccount waiterTipAccount : waiterTipAccounts) {
			// Zeroing the amount removes the account from every positive-amount query above, and
			// the UPDATE_TIP message carries the zeroed account to the backend.
			waiterTipAccount.setAmount(BigDecimal.ZERO);
			save(waiterTipAccount);
			//send waiterTipAccount to update in backend
			messageCreatorService.createBackendMessageLocal(waiterTipAccount,
					MessageAction.UPDATE_TIP);
		}

	}

}
