/*
 * Spring service that stores and queries Client records, scoped to the owner returned by the
 * inherited getOwner and, in most lookups, to the clients an Enterprise lists in ClientsCatalog.
 * Simple CRUD goes through ClientRepository, while the searches unwrap the JPA EntityManager into
 * a Hibernate Session and build Criteria queries or JPQL joins between ClientsCatalog.entityUuid
 * and Client.uuid. The paged searches all count first, derive the page total, then reuse or
 * rebuild the criteria to read one page. Enterprise membership checks and catalog-link updates are
 * delegated to ManyToManyRelationshipService.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ClientsCatalog;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.InvoiceUse;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.repository.ClientRepository;
import io.tellevan.UltimatePOS.service.ClientService;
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
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClientServiceImpl extends BaseServiceImpl implements ClientService {

	private final static Logger logger = LoggerFactory.getLogger(ClientServiceImpl.class);
	
	/**
	 * Set through the autowired setter below.
	 */
	private ClientRepository clientRepository;
	
	private ManyToManyRelationshipService manyToManyRelationshipService;
	
	/**
	 * Field-injected; the Criteria searches unwrap it into a Hibernate Session and the JPQL
	 * lookups run directly on it.
	 */
	@Autowired
	private EntityManager entityManager;
	
	@Autowired
	public void setClientRepository(ClientRepository clientRepository) {
		this.clientRepository = clientRepository;
	}
	
	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}
	
	@Override
	public Client save(Client client) {
		// Only a missing UUID is generated, so a caller-supplied id is kept and saving an existing
		// client updates it rather than inserting.
		if (client.getUuid() == null) {
			client.setUuid(UUID.randomUUID());
		}
		
		// The owner is always overwritten with the current owner, whatever the incoming client
		// carried.
		User owner = this.getOwner();
		client.setOwner(owner);
		return clientRepository.save(client);
	}

	@Override
	public void delete(String id) {
		// UUID.fromString throws IllegalArgumentException for a malformed id, before the
		// repository is reached.
		clientRepository.deleteById(UUID.fromString(id));
	}

	@Override
	public Iterable<Client> getAll() {
		User owner = this.getOwner();
		return clientRepository.findByOwner(owner);
	}

	@Override
	public Client update(Client client) {
		// Only name, breakdownIepss and the delete flag are copied onto the stored row; other
		// incoming fields are ignored. An unknown uuid returns null without saving.
		Client clientUpdate = clientRepository.findById(client.getUuid()).orElse(null);
		if (clientUpdate != null) {
			clientUpdate.setName(client.getName());
			clientUpdate.setBreakdownIepss(client.getBreakdownIepss());
			clientUpdate.setDelete(client.getDelete());
			clientUpdate = clientRepository.save(clientUpdate);
		}
		return clientUpdate;
	}

	@Override
	public Optional<Client> get(String id) {
		return clientRepository.findById(UUID.fromString(id));
	}

	@Override
	@Transactional
	public PagePos<Client> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		User owner = this.getOwner();
		
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Client.class);
		// These left joins let the city, stateCode and postalCode filters reach directions, but
		// they also repeat a client once per joined row, which is why counting and paging below
		// work on distinct uuids.
		criteria.createAlias("directions", "directions", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("contacts", "contacts", JoinType.LEFT_OUTER_JOIN);
		// Rows flagged as deleted are never returned.
		criteria.add(Restrictions.eq("delete", false));
		
		// Each string filter is applied only when its value is non-null and non-empty; a value
		// that is not a String fails the cast with ClassCastException.
		if (!StringUtils.isEmpty((String) filtros.get("name"))) {
			criteria.add(Restrictions.ilike("name", (String) filtros.get("name"), MatchMode.ANYWHERE));
		}
		
		if (!StringUtils.isEmpty((String) filtros.get("rfc"))) {
			criteria.add(Restrictions.ilike("rfc", (String) filtros.get("rfc"), MatchMode.ANYWHERE));
		}
		
		if (!StringUtils.isEmpty((String) filtros.get("email"))) {
			criteria.add(Restrictions.ilike("email", (String) filtros.get("email"), MatchMode.ANYWHERE));
		}
		
		// Unlike the string filters, this one is triggered by the key being present, not by its
		// value.
		if (filtros.containsKey("breakdownIepss")) {
			criteria.add(Restrictions.eq("breakdownIepss", (Boolean) filtros.get("breakdownIepss")));
		}
		
		if (!StringUtils.isEmpty((String) filtros.get("city"))) {
			criteria.add(Restrictions.ilike("directions.city", (String) filtros.get("city"), MatchMode.ANYWHERE));
		}
		
		if (!StringUtils.isEmpty((String) filtros.get("stateCode"))) {
			criteria.add(Restrictions.ilike("directions.stateCode", (String) filtros.get("stateCode"), MatchMode.ANYWHERE));
		}
		
		if(!StringUtils.isEmpty((String) filtros.get("postalCode"))) {
			criteria.add(Restrictions.ilike("directions.postalCode", (String) filtros.get("postalCode"), MatchMode.ANYWHERE));
		}
		
		criteria.add(Restrictions.eq("owner", owner));
		// countDistinct counts clients, not joined rows: a client with 2 directions and 3 contacts
		// yields 6 joined rows but counts once.
		Long count = (Long) criteria.setProjection(Projections.countDistinct("uuid")).uniqueResult();
		Long numPages;
		
		// Ceiling division: count 25 with pageSize 10 gives 25 % 10 = 5, so 2 + 1 = 3 pages; count
		// 20 gives exactly 2. pageSize must be positive, since a zero divisor throws
		// ArithmeticException.
		if ((count % pageSize) == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}
		
		// pageNumber is zero-based: page 2 of size 10 skips the first 20 ids.
		int initPage = pageNumber * pageSize;
		// The count projection is cleared and the transformer reset before the same criteria is
		// reused to select one page of distinct uuids.
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		criteria.setProjection(Projections.distinct(Projections.property("uuid")));
		
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		// Ordering by uuid makes the page boundaries stable between requests, and the second query
		// repeats that order so the loaded clients keep it.
		criteria.addOrder(Order.asc("uuid"));
		
		PagePos<Client> page = new PagePos<Client>();
		
		if (count != 0) {
			List<UUID> ids = criteria.list();
			// A second query loads the full clients for the page's ids with directions and
			// contacts fetched by join; DISTINCT_ROOT_ENTITY folds the duplicated joined rows back
			// to one client each.
			page.setRequest(ids.isEmpty() ? new ArrayList<Client>(0) : session.createCriteria(Client.class).setFetchMode("directions", FetchMode.JOIN).setFetchMode("contacts", FetchMode.JOIN).add(Restrictions.in("uuid", ids)).addOrder(Order.asc("uuid")).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list());
		} else {
			page.setRequest(new ArrayList<Client>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		
		return page;
	}
	
	@Deprecated
	@Override
	public boolean existByRfc(String rfc) {
		return this.clientRepository.existsByRfc(rfc);
	}

	@Override
	@Transactional
	@Deprecated
	public Client hidrateInformation(Client client) {
		Client clientH = clientRepository.findById(client.getUuid()).orElse(null);
		if (clientH != null) {
			// Calling size() forces the lazy collections to load while the transaction is still
			// open, so they can be read after it ends.
			clientH.getDirections().size();
			clientH.getContacts().size();
		}
		return clientH;
	}

	@Override
	public PagePos<Map<String, Object>> findProviderForNameOrClave(String param,int pageSize,int pageNumber,Enterprise enterprise) {

		User owner = this.getOwner();
		
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Client.class);
		// SubQuery
		DetachedCriteria filterEnterprise =  DetachedCriteria.forClass(ClientsCatalog.class)
				.add(Restrictions.eq("enterprise",enterprise))
				.setProjection(Projections.projectionList()
						.add(Projections.property("entityUuid").as("entityUuid")));
		// Restricts results to clients whose uuid appears as entityUuid in a ClientsCatalog row
		// for the given enterprise.
		criteria.add(Property.forName("uuid").in(filterEnterprise) );
		
		// An empty or null param applies no text filter; otherwise name or clave may contain it,
		// case-insensitively.
		if (!StringUtils.isEmpty(param)) {
			Criterion rest1= Restrictions.ilike("name", param, MatchMode.ANYWHERE);
			Criterion rest2= Restrictions.ilike("clave", param, MatchMode.ANYWHERE);
			criteria.add( Restrictions.or(rest1,rest2) );
		}

		criteria.add(Restrictions.eq("delete", Boolean.FALSE));
		criteria.add(Restrictions.eq("owner", owner));
		
		// rowCount is used here because no collection is joined, so each row is one client.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		
		if ((count % pageSize) == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}
		
		int initPage = pageNumber * pageSize;
		criteria.setProjection(null);

		ProjectionList list = Projections.projectionList();
		list.add(Projections.property("uuid").as("uuid"));
		list.add(Projections.property("clave").as("clave"));
		list.add(Projections.property("name").as("name"));
		list.add(Projections.property("taxPayerCode").as("taxPayerCode"));
		criteria.setProjection(list);
		// ALIAS_TO_ENTITY_MAP turns each projected row into a map keyed by the aliases above:
		// uuid, clave, name and taxPayerCode.
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);		
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		criteria.addOrder(Order.asc("uuid"));
		
		PagePos<Map<String, Object>> page = new PagePos<Map<String, Object>>();
		
		if (count != 0) {

			List<Map<String, Object>> response = criteria.list(); 

			// Runs one extra query per returned client to attach its default EMAIL contact under
			// the key contacts.
			for (Map<String, Object> map : response) {
				criteria = session.createCriteria(Contact.class).createAlias("thirdPartie", "thirdPartie");
				criteria.add(Restrictions.eq("thirdPartie.uuid", (UUID) map.get("uuid")));
				criteria.add(Restrictions.eq("type", ContactType.EMAIL));
				criteria.add(Restrictions.eq("defaultContact", Boolean.TRUE));
				// Limiting to one row keeps uniqueResult from failing if several default email
				// contacts exist; with none, contacts is null.
				criteria.setMaxResults(1);

				Contact contacts = (Contact) criteria.uniqueResult();
				map.put("contacts", contacts);
			}
			
			page.setRequest(response);
		} else {
			page.setRequest(new ArrayList<Map<String, Object>>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		
		return page;
	}

	@Override
	public List<Client> findClientByName(String param,Enterprise enterprise) {
		User owner = this.getOwner();
		
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Client.class)
			.createAlias("taxPayerCode", "taxPayerCode", JoinType.LEFT_OUTER_JOIN);
		//SubQuery
		DetachedCriteria filterEnterprise =  DetachedCriteria.forClass(ClientsCatalog.class)
				.add(Restrictions.eq("enterprise",enterprise))
				.setProjection(Projections.projectionList()
						.add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("uuid").in(filterEnterprise) );
		
		if (!StringUtils.isEmpty(param)) {
			criteria.add(Restrictions.ilike("name", param, MatchMode.ANYWHERE));
		}
		criteria.add(Restrictions.eq("delete", Boolean.FALSE));
		criteria.add(Restrictions.eq("owner", owner));
		
		ProjectionList list = Projections.projectionList();
		list.add(Projections.property("uuid").as("uuid"));
		list.add(Projections.property("clave").as("clave"));
		list.add(Projections.property("name").as("name"));
		list.add(Projections.property("taxPayerCode").as("taxPayerCode"));
		criteria.setProjection(list);
		// aliasToBean fills new Client objects with only the four projected properties; other
		// fields stay unset.
		criteria.setResultTransformer(Transformers.aliasToBean(Client.class));
		
		// At most 100 matches are returned, ordered by name, with no count or paging.
		criteria.setMaxResults(100);
		criteria.addOrder(Order.asc("name"));
		return criteria.list();
	}

	@Override
	public Map<String, Object> validateClient(ThirdPartie client,Enterprise enterprise, Boolean exists) {

		Map<String, Object> response = new HashMap<String, Object>();
		// The result map always carries isValid and, when invalid, a message.
		UUID uuid = client.getUuid();
		
		// Validate id
		if(uuid == null) {
			response.put("isValid",Boolean.FALSE);
			response.put("message", "Id de cliente es requerido");
			return response;
		}

		// The map returned by StringsUtils.validateVariables replaces the response, and its
		// isValid value decides whether checking continues.
		response = StringsUtils.validateVariables(uuid.toString(), true,
				"Id de sucursal");
		if (! (Boolean) response.get("isValid")) {
			return response;
		}
		// exists is unboxed, so it must not be null; when true the client must also be linked to
		// the enterprise.
		if (exists) {
			if (this.exist(uuid.toString(),enterprise) == false) {
				response.put("isValid", Boolean.FALSE);
				response.put("message",	String.format("No se encontró cliente con el Id %s", uuid.toString()));
				return response;
			}
		}
		response.put("isValid", Boolean.TRUE);
		return response;
	}

	@Override
	public Boolean exist(String id,Enterprise enterprise) {
		// Delegates the membership check to the ClientsCatalog link between the enterprise and the
		// client uuid; a malformed id throws IllegalArgumentException.
		return manyToManyRelationshipService.exist(ClientsCatalog.class, enterprise, UUID.fromString(id));
	}

	@Override
	@Transactional
	public Client saveObjectFromMessage(Client entity) {
		// Clear the stored contacts and directions before saving the incoming entity
		Client aux = clientRepository.findById(entity.getUuid()).orElse(null);
		// Emptying the stored contacts and directions first means the saved entity's collections
		// replace the old ones instead of adding to them.
		if(aux != null) {
			if(aux.getContacts() != null && aux.getContacts().size() > 0) {
				aux.getContacts().clear();
			}
			if(aux.getDirections() != null && aux.getDirections().size() > 0) {
				aux.getDirections().clear();
			}
			aux = clientRepository.save(aux);
		}
		
		// The catalog list is read before saving, because save can return a different instance
		// from the one passed in.
		List<ClientsCatalog> catalogs = (List<ClientsCatalog>) entity.getCatalog();
		entity = clientRepository.save(entity);
		
		// Catalog links are updated only when the incoming entity carries at least one catalog
		// entry.
		if(catalogs != null && !catalogs.isEmpty()) {
			manyToManyRelationshipService.updateManyToManyRelationship(ClientsCatalog.class, catalogs, entity.getUuid());
		}
		
		return entity;
	}

	@Transactional
	@Override
	public Client findDefaultGeneralPublic(Enterprise enterprise) {
		TypedQuery<Client> query = entityManager
				.createQuery("Select t from ClientsCatalog c inner join Client t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.invoiceUse = :invoiceUse", Client.class)
				.setParameter("enterprise", enterprise)
				.setParameter("invoiceUse",InvoiceUse.GENERAL_PUBLIC);
	
		Client client = null;
		try {
			// getSingleResult throws NoResultException when nothing matches, caught here and
			// turned into the IllegalStateException below; a NonUniqueResultException for several
			// matches is not caught and propagates.
			client = query.getSingleResult();
		}catch (NoResultException e) {
			logger.error("is't possible find a general public client",e);
		}
		if(client == null) {
			throw new IllegalStateException("No fue posible encontrar un registro de público en general");
		}
		
		return client;
	}

	@Transactional
	@Override
	public Client findDefaultIssuer(Enterprise enterprise) {
		TypedQuery<Client> query = entityManager
				.createQuery("Select t from ClientsCatalog c inner join Client t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.invoiceUse = :invoiceUse", Client.class)
				.setParameter("enterprise", enterprise)
				.setParameter("invoiceUse",InvoiceUse.DEFAULT_ISSUER);
		
		Client client = null;
		try {
			// Same lookup as findDefaultGeneralPublic but for the DEFAULT_ISSUER invoice use; no
			// match ends in IllegalStateException and several matches propagate
			// NonUniqueResultException.
			client = query.getSingleResult();
		}catch (NoResultException e) {
			logger.error("is't possible find a default issuer client",e);
		}
		if(client == null) {
			throw new IllegalStateException("No fue posible encontrar un registro DEFAULT_ISSUER");
		}
		
		return client;
	}

	@Override
	@Transactional
	public Optional<Client> get(String id,Enterprise enterprise) {
		TypedQuery<Client> query = entityManager
				.createQuery("Select t from ClientsCatalog c inner join Client t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid", Client.class)
				.setParameter("enterprise", enterprise)
				.setParameter("uuid",UUID.fromString(id));
	
		Client client = null;
		try {
			// A missing row becomes Optional.empty; several rows still propagate
			// NonUniqueResultException.
			client = query.getSingleResult();
		}catch (NoResultException e) {
			// no row is treated as not found
		}
		return Optional.ofNullable(client);
	}

	@Override
	@Transactional
	public PagePos<Client> findAllPaginableFunction(int pageNumber, int pageSize, Function<Criteria, Criteria> before,
			Function<Criteria, Criteria> after, Object... params) {
		Enterprise enterprise = null;
		// The Enterprise is picked out of the varargs by type; if several are passed, the last one
		// wins.
		for( Object object : params) {
			if(object instanceof Enterprise) {
				enterprise = (Enterprise) object;
			}
		}
		// Without an enterprise an empty page is returned with totalItems 0 and totalPages left
		// unset.
		if(enterprise == null) {
			PagePos<Client> page = new PagePos<Client>();
			page.setRequest(new ArrayList<Client>(0));
			page.setTotalItems(Long.valueOf(0));
			return page;
		}
				
		Session session = entityManager.unwrap(Session.class);
		// The root alias thirdPartie and the directions alias are available to the before and
		// after callbacks for their restrictions and orders.
		Criteria criteria = session.createCriteria(Client.class,"thirdPartie");
		criteria.createAlias("directions", "directions", JoinType.LEFT_OUTER_JOIN);
		
		// SubQuery
		DetachedCriteria filterEnterprise =  DetachedCriteria.forClass(ClientsCatalog.class)
				.add(Restrictions.eq("enterprise",enterprise))
				.setProjection(Projections.projectionList()
						.add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("uuid").in(filterEnterprise) );
		
		// before runs ahead of the count, so its restrictions shape both the total and the page;
		// the deleted-row filter is added after it.
		criteria = before.apply(criteria);
		criteria.add(Restrictions.eq("delete", false));
		
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		if ((count % pageSize) == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}
		
		int initPage = pageNumber * pageSize;
		criteria.setProjection(null);
		// after runs once the count is taken, so orders or projections it adds affect only the
		// returned page, not totalItems.
		criteria = after.apply(criteria);
	
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		
		PagePos<Client> page = new PagePos<Client>();
		if (count != 0) {
			// The page comes from the same criteria as the count, with offset pageNumber *
			// pageSize.
			page.setRequest(criteria.list());
		} else {
			page.setRequest(new ArrayList<Client>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		
		return page;
	}

	@Override
	public Client getClientEnterprise(UUID uuid, Enterprise enterpriseProvider) {
		// Matches on externalEnterpriseId rather than the client uuid; no match returns null, and
		// several matches propagate NonUniqueResultException.
		TypedQuery<Client> query = entityManager
				.createQuery("Select t from ClientsCatalog c inner join Client t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.externalEnterpriseId = :uuid", Client.class)
				.setParameter("enterprise", enterpriseProvider)
				.setParameter("uuid",uuid);
		Client client = null;
		try {
			client = query.getSingleResult();
		}catch (NoResultException e) {
			// no matching client yields null
		}
		return client;
	}

	@Override
	public Client getByExternalEnterpriseIdAndOwner(Enterprise enterprise, UUID uuidEnterpriseExternal) {

		// Runs the same externalEnterpriseId query as getClientEnterprise, with the arguments in
		// the opposite order; no match returns null.
		TypedQuery<Client> query = entityManager
				.createQuery("Select t from ClientsCatalog c inner join Client t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.externalEnterpriseId = :uuid", Client.class)
				.setParameter("enterprise", enterprise)
				.setParameter("uuid",uuidEnterpriseExternal);

		Client client = null;
		try {
			client = query.getSingleResult();
		}catch (NoResultException e) {
			// no matching client yields null
		}
		return client;
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		// Returns null rather than a page.
		return null;
	}

}
