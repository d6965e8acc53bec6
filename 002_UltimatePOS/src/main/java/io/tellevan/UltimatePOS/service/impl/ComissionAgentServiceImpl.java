/*
 * Manages commission agents: it creates, reads and updates them through the repository, and lists
 * them per enterprise through Hibernate Criteria and JPQL queries. New agents get an id and owner
 * filled in before saving. The enterprise listings find agents by matching an agent's uuid against
 * the entityUuid of ComissionAgentCatalog rows for that enterprise. validateFromRequestBody checks
 * a request body field by field and returns the first failure as a map holding the isValid and
 * message keys.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ComissionAgentCatalog;
import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.Direction;
import io.tellevan.UltimatePOS.domain.InvoiceUse;
import io.tellevan.UltimatePOS.domain.dto.ThirdPartieDTO;
import io.tellevan.UltimatePOS.repository.ComissionAgentRepository;
import io.tellevan.UltimatePOS.service.ComissionAgentService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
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
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ComissionAgentServiceImpl extends BaseServiceImpl implements ComissionAgentService{
	
    private static final Logger logger = LoggerFactory.getLogger(ComissionAgentServiceImpl.class);

	/**
	 * Boolean values stored under IS_VALID in the validation response map.
	 */
	private static final Boolean TRUE = Boolean.TRUE;

	private static final Boolean FALSE = Boolean.FALSE;
	
	/**
	 * Keys of the map returned by validateFromRequestBody and read from
	 * StringsUtils.validateVariables results.
	 */
	private static final String IS_VALID = "isValid";

	private static final String MESSAGE = "message";
	
	private EntityManager entityManager;
	
	private ComissionAgentRepository comissionAgentRepository;
	
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	@Autowired
	public void setComissionAgentRepository(ComissionAgentRepository comissionAgentRepository) {
		this.comissionAgentRepository = comissionAgentRepository;
	}
	
	@Override
	public Optional<ComissionAgent> get(String id) {
		return comissionAgentRepository.findById(UUID.fromString(id));
	}

	@Override
	public void delete(String id) {
		
	}

	@Override
	public ComissionAgent save(ComissionAgent comissionAgent) {
		// A new agent gets its id here rather than from the database, so the repository save sees
		// a non-null uuid.
		if(comissionAgent.getUuid() == null) {
			comissionAgent.setUuid(UUID.randomUUID());
		}
		// An agent sent without an owner is assigned the owner returned by the base class's
		// getOwner().
		if(comissionAgent.getOwner() == null) {
			comissionAgent.setOwner(getOwner());
		}
		return comissionAgentRepository.save(comissionAgent);
	}

	@Override
	public Iterable<ComissionAgent> getAll() {
		User owner = getOwner();
		// Lists only the agents of the owner returned by getOwner(), not every agent.
		return comissionAgentRepository.findByOwner(owner);
	}

	@Override
	public ComissionAgent update(ComissionAgent comissionAgent) {
		// Unlike save, this neither assigns a uuid nor defaults the owner, so the caller must
		// supply both.
		return comissionAgentRepository.save(comissionAgent);
	}

	@Override
	public PagePos<ThirdPartieDTO> getComissionAgentByEnterprisePaginated(Enterprise enterprise, Map<String,Object> filters, Integer pageNumber, Integer pageSize) {
		// Unwraps the Hibernate Session so the Criteria API can run projections, counting and
		// paging on one query.
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList();
		// The aliases must match ThirdPartieDTO property names, because
		// AliasToBeanResultTransformer copies each column by alias.
		projections.add(Projections.property("name").as("name"))
		.add(Projections.property("uuid").as("uuid"))
		.add(Projections.property("clave").as("clave"))
		.add(Projections.property("comissionPercentage").as("comissionPercentage"));

		Criteria criteria = session.createCriteria(ComissionAgent.class)
				.add(Restrictions.eq("invoiceUse", InvoiceUse.NORMAL));
		// Only agents registered in the enterprise's catalog
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ComissionAgentCatalog.class)
				.add(Restrictions.eq("enterprise",enterprise))
				.setProjection(
						Projections.projectionList()
						.add(Projections.property("entityUuid").as("entityUuid"))
						);
		// The uuid IN (subquery) restriction keeps only agents listed in this enterprise's
		// catalog.
		criteria.add(Property.forName("uuid").in(filterEnterprise));
		// A missing or null "name" filter becomes an empty search term. The same term is matched
		// case-insensitively anywhere in either clave or name, so one search box covers both
		// fields.
		String searchParam = (filters.containsKey("name") && filters.get("name") != null) ? (String) filters.get("name") : "";
		Criterion claveCrit = Restrictions.ilike("clave", searchParam, MatchMode.ANYWHERE);
		Criterion nameCrit = Restrictions.ilike("name", searchParam, MatchMode.ANYWHERE);
		Criterion completeCriterion = Restrictions.disjunction().add(claveCrit).add(nameCrit);
		criteria.add(completeCriterion);

		// Counts with the same criteria first, so the total uses exactly the filters of the page
		// query.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		// Ceiling division: count 23 with pageSize 10 gives 23 % 10 = 3, so 2 + 1 = 3 pages; count
		// 20 gives exactly 2. pageSize must not be zero.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}

		// pageNumber is zero-based: page 2 with pageSize 10 starts at row 20.
		int initPage = pageNumber * pageSize;
		// Drops the rowCount projection so the same criteria can be reused to fetch the sorted,
		// paged DTO rows.
		criteria.setProjection(null);
		criteria.setProjection(projections)
		.addOrder(Order.asc("name"))
		.setResultTransformer(new AliasToBeanResultTransformer(ThirdPartieDTO.class))
		.setFirstResult(initPage).setMaxResults(pageSize);

		// With no matches the data query is skipped, and the page holds an empty list with 0 items
		// and 0 pages.
		if (count != 0) {
			PagePos<ThirdPartieDTO> page = new PagePos<>();
			@SuppressWarnings("unchecked")
			List<ThirdPartieDTO> results = criteria.list();
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<ThirdPartieDTO> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}

	@Override
	public Map<String, Object> validateFromRequestBody(ComissionAgent comissionAgent) {
		// This map is replaced straight away by the result of the first validateVariables call.
		Map<String,Object> response = new HashMap<String, Object>();
		response = StringsUtils.validateVariables(comissionAgent.getName(), FALSE, "Nombre");
		// Checks stop at the first failure and return it, so the order of the checks decides which
		// message the caller sees.
		if (!(boolean) response.get(IS_VALID))  return response;
		if(comissionAgent.getComissionPercentage() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "El porcentaje de comisionista es requerido");
			return response;
		}
		// Addresses are optional. For each one the fields are checked in this order: city,
		// country, number, postal code, state, street, suburb.
		if (comissionAgent.getDirections() !=null && comissionAgent.getDirections().size() > 0) {
			for (Direction address : comissionAgent.getDirections()) {
				response = StringsUtils.validateVariables(address.getCity(), FALSE, "Ciudad");
				if (!(boolean) response.get(IS_VALID))  return response;
				response = StringsUtils.validateVariables(address.getCountry(), FALSE, "País");
				if (!(boolean) response.get(IS_VALID))  return response;
				response = StringsUtils.validateVariables(address.getNumber(), FALSE, "Número");
				if (!(boolean) response.get(IS_VALID))  return response;
				response = StringsUtils.validateVariables(address.getPostalCode(), FALSE, "Código postal");
				if (!(boolean) response.get(IS_VALID))  return response;
				response = StringsUtils.validateVariables(address.getStateCode(), FALSE, "Estado");
				if (!(boolean) response.get(IS_VALID))  return response;
				response = StringsUtils.validateVariables(address.getStreet(), FALSE, "Calle");
				if (!(boolean) response.get(IS_VALID))  return response;
				response = StringsUtils.validateVariables(address.getSuburb(), FALSE, "Colonia");
				if (!(boolean) response.get(IS_VALID))  return response;
			}
		}
		if (comissionAgent.getContacts() != null && comissionAgent.getContacts().size() > 0) {
			for (Contact contact : comissionAgent.getContacts()) {
				// A contact's type is checked before its value, so a contact missing both reports
				// the type message.
				if (contact.getType() == null) {
					response.put(IS_VALID, FALSE);
					response.put(MESSAGE, "Tipo de contacto es requerido");
					return response;
				}
				response = StringsUtils.validateVariables(contact.getValue(), FALSE, "Valor");
				if (!(boolean) response.get(IS_VALID))  return response;
			}
		}
		// Reached only when every check above passed.
		response.put(IS_VALID, TRUE);
		return response;
	}

	@Override
	@Transactional
	public List<ComissionAgent> getAllByEnterprise(Enterprise enterprise) {
		// Joins catalog rows to agents on uuid = entityUuid and leaves out agents flagged as
		// deleted. Unlike the paginated query, it does not filter by invoiceUse.
		TypedQuery<ComissionAgent> query1 = entityManager
				.createQuery("Select t from ComissionAgentCatalog c inner join ComissionAgent t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.delete = false",ComissionAgent.class)
				.setParameter("enterprise", enterprise);
		List<ComissionAgent> comissionAggents = new ArrayList<ComissionAgent>();
		try {
			// getResultList yields an empty list when nothing matches, so the method returns an
			// empty list rather than null.
			comissionAggents = query1.getResultList();
		} catch (NoResultException e) {	
			logger.error("is't possible find a default issuer client", e);
		}
		return comissionAggents;
	}

}
