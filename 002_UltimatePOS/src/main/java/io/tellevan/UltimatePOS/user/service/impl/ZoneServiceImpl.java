/*
 * Serves zone data scoped to an enterprise: a zone belongs to an enterprise through ZoneCatalog
 * rows whose entityUuid points at the zone, and both the paged list and the enterprise-aware
 * lookup filter through that link. Reads run as Hibernate Criteria or JPQL on the Session or
 * EntityManager and mostly project a few properties into maps instead of loading whole entities.
 * Writes go through ZoneRepository: save fills in a missing UUID and owner, and
 * saveObjectFromMessage also syncs catalog links through ManyToManyRelationshipService. The
 * collaborators arrive through setter injection, so they are set only once Spring has wired the
 * bean.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ZoneCatalog;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.user.repository.ZoneRepository;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.user.service.ZoneService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ZoneServiceImpl extends BaseServiceImpl implements ZoneService {

	private ZoneRepository zoneRepository;
	private EntityManager entityManager;
	private ManyToManyRelationshipService manyToManyRelationshipService;
	
	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}

	@Autowired
	public void setZoneRepository(ZoneRepository zoneRepository) {
		this.zoneRepository = zoneRepository;
	}
	
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	/**
	 * Builds one zero-based page of zone maps holding uuid and name. The same Criteria is first
	 * used for a row count, then switched to the field projection for the page query. Example: 25
	 * matches with pageSize 10 give 3 pages, and pageNumber 2 starts at offset 20. filtros must
	 * not be null, and a pageSize of zero throws ArithmeticException at the modulo.
	 */
	@Override
	public PagePos<Map<String, Object>> findAllPaginableFilter(int pageNumber, int pageSize,
			Map<String, Object> filtros, Enterprise enterprise) {
		Session session = this.entityManager.unwrap(Session.class);

		ProjectionList projectionList = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("name"));

		Criteria criteria = session.createCriteria(Zone.class);
		// Only zones linked to the enterprise through its catalog
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ZoneCatalog.class);
		filterEnterprise.add(Restrictions.eq("enterprise", enterprise));
		filterEnterprise.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		// Keeps only zones whose uuid appears as entityUuid in the enterprise's ZoneCatalog rows.
		criteria.add(Property.forName("uuid").in(filterEnterprise));

		if (filtros.containsKey("name")) {
			String name = (String) filtros.get("name");
			// A name that is present but null or empty adds no filter; otherwise the match is
			// case-insensitive and the name can appear anywhere.
			if (StringUtils.isNotEmpty(name)) {
				criteria
						.add(Restrictions.ilike("name", name,
								MatchMode.ANYWHERE));
			}
		}

		// Counts with the same restrictions as the page query, so the totals and the listed rows
		// agree.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

		Long numPages;
		// Rounds up: 20 items at 10 per page give 2 pages, and 21 give 3.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		// Replaces the rowCount projection; without this the page query would return the count
		// again instead of rows.
		criteria.setProjection(null);
		criteria.setProjection(projectionList);
		
		// Turns each projected row into a map keyed by the aliases uuid and name.
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

		// Newest zones come first, by creation time in the audit data.
		criteria.addOrder(Order.desc("audit.createdOn"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);

		// With no matches the list query is skipped, and the page reports 0 items and 0 pages.
		if (count != 0) {
			PagePos<Map<String, Object>> page = new PagePos<>();
			List<Map<String, Object>> results = criteria.list();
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
	public Optional<Zone> get(String id) {
		// A malformed id makes UUID.fromString throw IllegalArgumentException before any lookup.
		return zoneRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<Zone> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {
		
	}

	@Override
	public Zone save(Zone entity) {
		// New zones get a random UUID here, so callers may pass one without an id.
		if (entity.getUuid() == null) {
			entity.setUuid(UUID.randomUUID());
		}
		if (entity.getOwner() == null) {
			// The owner comes from the base service and is used only when the zone has none yet.
			User owner = this.getOwner();
			entity.setOwner(owner);
		}
		return this.zoneRepository.save(entity);
	}
	
	@Override
	public Map<String, Object> getZoneDetail(String zoneUuid, Enterprise enterprise) {
		Session session = this.entityManager.unwrap(Session.class);
		ProjectionList projectionZone = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("name")).add(Projections.property("audit").as("audit"));
		
		UUID _zoneUuid = UUID.fromString(zoneUuid);
		
		Criteria criteria = session.createCriteria(Zone.class).add(Restrictions.eq("uuid", _zoneUuid));

		criteria.setProjection(projectionZone);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		
		Map<String, Object> response = (Map<String, Object>) criteria.uniqueResult();
		if (response == null) {
			return null;
		}
		
		// Get places of the zone for the enterprise
		ProjectionList projectionPlace = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("name"))
				.add(Projections.property("enterprise.uuid").as("enterpriseUuid"))
				.add(Projections.property("enterprise.name").as("enterpriseName"));
		// Lists the zone's places that are not marked deleted and belong to the given enterprise.
		// Each entry has uuid, name, enterpriseUuid and enterpriseName.
		criteria = session.createCriteria(Place.class)
				.createAlias("zone", "zone", JoinType.LEFT_OUTER_JOIN)
				.createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("deleted", Boolean.FALSE))
				.add(Restrictions.eq("zone.uuid", _zoneUuid))
				.add(Restrictions.eq("enterprise.uuid", enterprise.getUuid()));
		criteria.setProjection(projectionPlace);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		
		List<Map<String, Object>> places = criteria.list();
		// The map from ALIAS_TO_ENTITY_MAP is changed in place to add the places.
		response.put("places", places);
		return response;
	}
	
	@Override
	@Transactional
	public Zone getZoneForPlace(Place place) {
		Session session = this.entityManager.unwrap(Session.class);
		// Finds a zone through its places association. The limit of one keeps uniqueResult from
		// failing when rows repeat, and the result is null when no zone holds the place.
		Criteria criteria = session.createCriteria(Zone.class)
				.createAlias("places", "places", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("places.uuid", place.getUuid()))
				.setMaxResults(1);
		Zone zone = (Zone) criteria.uniqueResult();
		return zone;
	}

	@Override
	public Zone saveObjectFromMessage(Zone entity) {
		// The catalog list is read before saving, because the entity returned by save replaces the
		// local reference.
		List<ZoneCatalog> catalogs = entity.getCatalog();
		entity = this.zoneRepository.save(entity);
		// A null or empty catalog list leaves the existing relationship rows untouched.
		if (catalogs != null && !catalogs.isEmpty()) {
			this.manyToManyRelationshipService.updateManyToManyRelationship(ZoneCatalog.class, catalogs, entity.getUuid());
		}
		return entity;
	}

	/**
	 * Returns the zone only if a ZoneCatalog row links it to the enterprise. No result gives an
	 * empty Optional.
	 */
	@Override
	public Optional<Zone> get(String id, Enterprise enterprise) {
		// More than one matching ZoneCatalog row would make getSingleResult throw
		// NonUniqueResultException, which the catch below does not handle.
		TypedQuery<Zone> query = this.entityManager.createQuery("Select t from ZoneCatalog c inner join Zone t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid", Zone.class)
				.setParameter("enterprise", enterprise)
				.setParameter("uuid", UUID.fromString(id));
		Zone zone = null;
		try {
			zone = query.getSingleResult();
		}
		catch (NoResultException e) {
		}
		return Optional.ofNullable(zone);
	}
}
