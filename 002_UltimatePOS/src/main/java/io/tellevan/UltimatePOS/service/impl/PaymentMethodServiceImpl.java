/*
 * Service layer for payment methods, mostly delegating to the repository, with Hibernate Criteria
 * and native SQL for enterprise-scoped and reporting reads. Enterprise scoping works through a
 * subquery over PaymentMethodCatalog rows: a payment method is visible to an enterprise only when
 * its uuid appears there as entityUuid. Soft deletion and re-enabling flip the deleted flag and
 * report the outcome in a map keyed by IS_VALID and MESSAGE, the same shape validateBody returns.
 * The three PaymentMethodDTO lookups call database functions and map the amount and satCode
 * columns onto the DTO.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.PaymentMethodCatalog;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchSaleDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentMethodDTO;
import io.tellevan.UltimatePOS.repository.PaymentMethodRepository;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodSetting;
import io.tellevan.UltimatePOS.service.PaymentMethodBehaviorService;
import io.tellevan.UltimatePOS.service.PaymentMethodService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaymentMethodServiceImpl extends BaseServiceImpl implements PaymentMethodService {
	
	/**
	 * Key of the boolean outcome in every response map built here, including the maps validateBody
	 * receives from StringsUtils.
	 */
	final String IS_VALID = "isValid";

	/**
	 * Key of the human-readable reason, present only when the outcome is false.
	 */
	final String MESSAGE = "message";

	private static final Boolean TRUE = Boolean.TRUE;

	private static final Boolean FALSE = Boolean.FALSE;

    private PaymentMethodRepository paymentMethodRepository;
	
	private EntityManager entityManager;
	
	private PaymentMethodBehaviorService paymentMethodBehaviorService;
	
	private ManyToManyRelationshipService manyToManyRelationshipService;
	
	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

    @Autowired
    public void setPaymentMethodRepository(PaymentMethodRepository paymentMethodRepository) {
        this.paymentMethodRepository = paymentMethodRepository;
    }
    
    @Autowired
    public void setPaymentMethodBehaviorService(PaymentMethodBehaviorService paymentMethodBehaviorService) {
		this.paymentMethodBehaviorService = paymentMethodBehaviorService;
	}

    @Override
    public PaymentMethod save(PaymentMethod paymentMethod) {
        // Used for both insert and update; update below goes through the same repository save.
        return paymentMethodRepository.save(paymentMethod);
    }

    @Override
    public void delete(String id) {
        // A malformed id makes UUID.fromString throw IllegalArgumentException before the
        // repository is reached.
        paymentMethodRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public PaymentMethod update(PaymentMethod paymentMethod) {
        return paymentMethodRepository.save(paymentMethod);
    }

    @Override
    public List<PaymentMethod> getAll() {
    	// Lists only the current owner's methods, sorted by SAT code ascending.
    	User owner = getOwner();
    	return paymentMethodRepository.findByOwnerOrderBySatCodeAsc(owner);
    }

    @Override
    public Optional<PaymentMethod> get(String id) {
        return paymentMethodRepository.findById(UUID.fromString(id));
    }

	/**
	 * Results are cached by name in the paymentMethod cache, so a repeated name is answered
	 * without a repository call.
	 */
	@Override
	@Cacheable(value="paymentMethod")
	public PaymentMethod getByName(String name) {
		return paymentMethodRepository.findByName(name);
	}

	@Override
	public Iterable<PaymentMethod> findAll() {
		return paymentMethodRepository.findAll();
	}

	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	@Transactional
	public PaymentMethodDTO getPaymentMethodForGlobalInvoice(CashOut cashOut) {
		// The database function takes the cash-out uuid; only its amount and satCode columns are
		// read.
		String queryPayment = "SELECT * FROM get_payment_method(:cashOutId)";
        Session session = entityManager.unwrap(Session.class);
        // aliasToBean sets the DTO properties by column alias, and setMaxResults(1) makes
        // uniqueResult return the first row, or null when there is none.
        Query<?> query = session.createNativeQuery(queryPayment)
        		.setParameter("cashOutId", cashOut.getUuid())
        		.addScalar("amount")
        		.addScalar("satCode")
        		.setResultTransformer(Transformers.aliasToBean(PaymentMethodDTO.class))
        		.setMaxResults(1);
        PaymentMethodDTO payment = (PaymentMethodDTO) query.uniqueResult();
        return payment;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<PaymentMethod> getAllAvailable(Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// Only methods not soft-deleted, ordered by name.
		Criteria criteria = session.createCriteria(PaymentMethod.class)
				.add(Restrictions.eq("deleted", Boolean.FALSE))
				.addOrder(Order.asc("name"));
		// Subquery yielding the uuids of every method linked to this enterprise in the catalog.
		DetachedCriteria filterEnterprise = DetachedCriteria
				.forClass(PaymentMethodCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList()
				.add(Projections.property("entityUuid").as("entityUuid")));

		criteria.add(
				Property.forName("uuid").in(filterEnterprise));
		List<PaymentMethod> paymentMethods = criteria.list();
		return paymentMethods;
	}

	@SuppressWarnings("unchecked")
	@Override
	public PagePos<Map<String, Object>> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filters, Enterprise enterprise) {

		Session session = entityManager.unwrap(Session.class);
		// Columns returned for each page row, keyed by these aliases once the map transformer is
		// applied.
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("satCode").as("satCode"))
				.add(Projections.property("name").as("name"))
				.add(Projections.property("icon").as("icon"))
				.add(Projections.property("deleted").as("deleted"));

		// One Criteria object is reused for three queries in turn (count, SAT code options, page
		// rows), so the shared filters are added before any projection and the paging and ordering
		// are added last.
		Criteria criteria = session.createCriteria(PaymentMethod.class);
		DetachedCriteria filterEnterprise = DetachedCriteria
				.forClass(PaymentMethodCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList()
				.add(Projections.property("entityUuid").as("entityUuid")));

		criteria.add(
				Property.forName("uuid").in(filterEnterprise));
		// Filters are optional; a missing key or a null value adds no restriction, and matches are
		// case-insensitive substrings.
		if (filters.containsKey("name")) {
			String name = (String) filters.get("name");
			if (name != null) {
				criteria.add(Restrictions.ilike("name", name, MatchMode.ANYWHERE));
			}
		}
		if (filters.containsKey("satCode")) {
			String satCode = (String) filters.get("satCode");
			if (satCode != null) {
				criteria.add(Restrictions.ilike("satCode", satCode, MatchMode.ANYWHERE));
			}
		}
		// Counts over the filtered set; paging is not yet set, so this is the total, not a page
		// size.
		Long count = (Long) criteria
				.setProjection(Projections.rowCount()).uniqueResult();

		// Ceiling division, so a partial last page is counted. Example: count 25, pageSize 10
		// gives 25 % 10 = 5, so numPages is 2 + 1 = 3. A pageSize of zero throws
		// ArithmeticException here.
		Long numPages;
		if (count % pageSize == 0)
			numPages = count / pageSize;
		else
			numPages = (count / pageSize) + 1;
		// pageNumber is zero-based: pageNumber 2 with pageSize 10 starts at row 20.
		int initPage = pageNumber * pageSize;

		Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();
		List<Map<String, Object>> satCode = new ArrayList<>();
		// Builds the SAT code filter options: one map per distinct code, with the code under both
		// key and name, drawn from the already filtered rows.
		criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("satCode").as("key")))
						.add(Projections.property("satCode").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);// Para que haga setTransformers con las propiedades de
																// la entidad
		satCode=criteria.list();
		filtersOut.put("satCode", satCode);

		// Projection and transformer are replaced before the page query, so the rows come back as
		// alias-keyed maps of the columns above.
		criteria.setProjection(null);
		criteria.setProjection(projections);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);// Para que haga setTransformers con las propiedades
																// de la entidad
		criteria.addOrder(Order.asc("name"));
		// Paging and the name order are applied only now, so the count and the SAT code options
		// above span all matching rows.
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		// With no matches the page query is skipped and the page carries an empty list, zero
		// totals and no filters.
		if (count != 0) {
			PagePos<Map<String, Object>> page = new PagePos<>();
			List<Map<String, Object>> results = criteria.list();
			page.setFilters(filtersOut);
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);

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
	@Transactional
	public Map<String, Object> delete(UUID uuid) {
		Map<String, Object> response = new HashMap<>();
		// Throws NullPointerException at getDeleted if nothing is returned for the uuid.
		PaymentMethod paymentMethod = getToWriteByUuid(uuid);
		// Soft delete: an already deleted method is reported as invalid rather than saved again.
		if (paymentMethod.getDeleted()) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Ya se encuentra eliminado");
			return response;
		}
		paymentMethod.setDeleted(Boolean.TRUE);
		paymentMethod = save(paymentMethod);
		// Checks the flag on the entity returned by save, so a save that does not keep the flag is
		// reported as a failure.
		if (!paymentMethod.getDeleted()) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No se pudo eliminar");
			return response;
		}
		response.put(IS_VALID, TRUE);
		return response;
	}

	@Override
	public PaymentMethod getToWriteByUuid(UUID uuid) {
		return paymentMethodRepository.getToWriteByUuid(uuid);
	}

	@Override
	@Transactional
	public Map<String, Object> enable(UUID uuid) {
		Map<String, Object> response = new HashMap<>();
		PaymentMethod paymentMethod = getToWriteByUuid(uuid);
		// Mirror of delete: only a deleted method can be enabled.
		if (!paymentMethod.getDeleted()) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Ya se encuentra habilitado");
			return response;
		}
		paymentMethod.setDeleted(Boolean.FALSE);
		paymentMethod = save(paymentMethod);
		if (paymentMethod.getDeleted()) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "No se pudo habilitar");
			return response;
		}
		response.put(IS_VALID, TRUE);
		return response;
	}
	
	@Override
	public PaymentMethod saveObjectFromMessage(PaymentMethod entity) {
		// The catalog list is read from the incoming entity; the link rows are then updated
		// against the uuid of the saved entity, and an empty or null list leaves the links
		// untouched.
		List<PaymentMethodCatalog> catalogs = entity.getCatalog();
		entity = paymentMethodRepository.save(entity);
		if (catalogs != null && !catalogs.isEmpty()) {
			this.manyToManyRelationshipService.updateManyToManyRelationship(PaymentMethodCatalog.class, catalogs, entity.getUuid());
		}
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	@Transactional
	@Override
	public List<PaymentMethodSetting> getSettingByPaymentMethod(PaymentMethod methods) {
		Session session = entityManager.unwrap(Session.class);
		// All settings rows pointing at the given method, in no defined order.
		Criteria criteria = session.createCriteria(PaymentMethodSetting.class)
				.add(Restrictions.eq("paymentMethod", methods));
		return (List<PaymentMethodSetting>) criteria.list();
	}
	
	@Override
	public Map<String, Object> validateBody(PaymentMethod body) {
		// Checks run in a fixed order and the first failure is returned with its message; a fully
		// valid body yields only IS_VALID true.
		Map<String, Object> response = new HashMap<>();
		
		// The map from StringsUtils becomes the response itself, so its message is what the caller
		// sees when the name or SAT code fails.
		response = StringsUtils.validateVariables(body.getName(), FALSE, "Nombre");
		if (!(boolean) response.get(IS_VALID))
			return response;
		
		response = StringsUtils.validateVariables(body.getSatCode(), FALSE, "Código del SAT");
		if (!(boolean) response.get(IS_VALID))
			return response;
		
		if (body.getPaymentMethodBahavior() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo comportamiento de método de pago es requerido");
			return response;
		}
		if (body.getPaymentMethodBahavior().getUuid() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El id del comportamiento del método de pago es requerido");
			return response;
		}
		// The behavior must exist, not just carry an id.
		PaymentMethodBehavior behavior = 
				this.paymentMethodBehaviorService.get(body.getPaymentMethodBahavior().getUuid().toString()).orElse(null);
		if (behavior == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, 
					String.format("No se encontró comportamiento de método de pago con el Id %s ", 
							body.getPaymentMethodBahavior().getUuid().toString()));
			return response;
		}
		
		if (body.getAskReference() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo pide referencia es requerido");
			return response;
		}
		
		if (body.getAcceptTip() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo acepta propina es requerido");
			return response;
		}
		
		if (body.getMakePoints() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo genera puntos es requerido");
			return response;
		}
		
		if (body.getIsBankable() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo es depositable es requerido");
			return response;
		}
		
		if (body.getAllowRefund() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo permite reembolso requerido");
			return response;
		}
		
		if (body.getShowAmount() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo mostrar monto es requerido");
			return response;
		}
		
		// Refund fields are checked only when refunds are allowed; a refund method is required
		// only when hasPaymentAsRefund is true.
		if (body.getAllowRefund()) {
			if (body.getHasPaymentAsRefund() == null) {
				response.put(IS_VALID, FALSE);
				response.put(MESSAGE, "Campo tiene método de pago para reembolso es requerido");
				return response;
			}
			if (body.getHasPaymentAsRefund()) {
				if (body.getPaymentAsRefund() == null) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, "Campo método de pago para reembolso requerido");
					return response;
				}
				if (body.getPaymentAsRefund().getUuid() == null) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, "El id del método de pago para reembolso es requerido");
					return response;
				}
				// The refund target is looked up by id alone, without the enterprise scope used by
				// get(String, Enterprise).
				PaymentMethod paymentAsRefund =
						get(body.getPaymentAsRefund().getUuid().toString()).orElse(null);
				if (paymentAsRefund == null) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, 
							String.format("No se encontró método de pago con el id %s seleccionado para reembolso",
									body.getPaymentAsRefund().getUuid().toString()));
					return response;
				}
			}
		}
		
		response.put(IS_VALID, TRUE);
		return response;
	}

	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	@Transactional
	public PaymentMethodDTO getPaymentMethodForGlobalInvoice(SearchSaleDTO body) {
		// Same mapping as the cash-out overload, but the function receives the place and the date
		// range from the search body.
		String queryStr = 
				"select * from get_payment_method_of_sale_by_days_and_place(:placeId, :startDate, :endDate)";
		Session session = entityManager.unwrap(Session.class);
		Query<?> query = session.createNativeQuery(queryStr)
        		.setParameter("placeId", body.getPlaceUuid())
        		.setParameter("startDate", body.getStartDate())
        		.setParameter("endDate", body.getEndDate())
        		.addScalar("amount")
        		.addScalar("satCode")
        		.setResultTransformer(Transformers.aliasToBean(PaymentMethodDTO.class))
        		.setMaxResults(1);
		PaymentMethodDTO payment = (PaymentMethodDTO) query.uniqueResult();
		return payment;
	}

	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	public PaymentMethodDTO getPaymentMethodByInvoice(UUID uuid) {
		// Same single-row mapping, keyed by the invoice uuid; null when the function returns no
		// row.
		String queryStr = 
				"select * from get_payment_method_of_sale_by_invoice(:invoiceId)";
		Session session = entityManager.unwrap(Session.class);
		Query<?> query = session.createNativeQuery(queryStr)
        		.setParameter("invoiceId", uuid)
        		.addScalar("amount")
        		.addScalar("satCode")
        		.setResultTransformer(Transformers.aliasToBean(PaymentMethodDTO.class))
        		.setMaxResults(1);
		PaymentMethodDTO payment = (PaymentMethodDTO) query.uniqueResult();
		return payment;
	}
	
	@SuppressWarnings("unchecked")
	@Transactional
	@Override
	public PaymentMethod getByBehaviorDescription(String behaviorDescription, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// An unknown description short-circuits to null without running the method query.
		PaymentMethodBehavior behavior = paymentMethodBehaviorService.getByDescription(behaviorDescription);
		if (behavior != null) {
			// setMaxResults(1) keeps uniqueResult from failing when several of the enterprise's
			// methods share the behavior; with no order given, which one is returned is left to
			// the database.
			Criteria criteria = session.createCriteria(PaymentMethod.class)
					.createAlias("paymentMethodBahavior", "paymentMethodBahavior", JoinType.LEFT_OUTER_JOIN)
					.add(Restrictions.eq("paymentMethodBahavior", behavior))
					.setMaxResults(1);
			DetachedCriteria filterEnterprise = DetachedCriteria
					.forClass(PaymentMethodCatalog.class)
					.add(Restrictions.eq("enterprise", enterprise))
					.setProjection(Projections.projectionList()
					.add(Projections.property("entityUuid").as("entityUuid")));

			criteria.add(
					Property.forName("uuid").in(filterEnterprise));
			return (PaymentMethod) criteria.uniqueResult();
		}
		return null;
	}

	@Override
	public Optional<PaymentMethod> get(String id, Enterprise enterprise) {
		// Joins the catalog so that a method existing under another enterprise is not found; a
		// malformed id throws IllegalArgumentException before the query runs.
		TypedQuery<PaymentMethod> query1 = entityManager.createQuery("Select t from PaymentMethodCatalog c inner join PaymentMethod t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid",
				PaymentMethod.class).setParameter("enterprise", enterprise).setParameter("uuid", UUID.fromString(id));
		PaymentMethod paymentMethod = null;
		// No row becomes an empty Optional; any other failure, including several rows, reaches the caller.
		try {
			paymentMethod = query1.getSingleResult();
		} catch (NoResultException e) {
		}
		return Optional.ofNullable(paymentMethod);
	}

}
