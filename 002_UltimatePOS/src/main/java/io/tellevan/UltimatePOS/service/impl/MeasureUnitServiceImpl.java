/*
 * Queries and saves measure units scoped to an enterprise. The paged search and the name search
 * use Hibernate Criteria with a subquery over MeasureUnitCatalog rows, keeping only units whose
 * uuid is in the enterprise's catalog. They map the projected columns into SearchMeasureUnitDTO by
 * alias. saveObjectFromMessage saves a unit and then passes its catalog list, keyed by the saved
 * uuid, to the many-to-many relationship service. get(id, enterprise) applies the same enterprise
 * check through a JPQL join.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.MeasureUnitCatalog;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.dto.measuerUnit.SearchMeasureUnitDTO;
import io.tellevan.UltimatePOS.repository.MeasureUnitRepository;
import io.tellevan.UltimatePOS.service.MeasureUnitService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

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
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeasureUnitServiceImpl extends BaseServiceImpl implements MeasureUnitService {

	private MeasureUnitRepository measureUnitRepository;
	/**
	 * Used by saveObjectFromMessage to store a unit's catalog links.
	 */
	private ManyToManyRelationshipService manyToManyRelationshipService;

	@Autowired
	private EntityManager entityManager;

	@Autowired
	public void setMeasureUnitRepository(MeasureUnitRepository measureUnitRepository) {
		this.measureUnitRepository = measureUnitRepository;
	}
	
	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	@Transactional
	public PagePos<SearchMeasureUnitDTO> findAllPaginableFilter(int pageNumber, int pageSize,
			Map<String, Object> filtros, Enterprise enterprise) {
		// The owner is used below to limit results to units of that owner.
		User owner = this.getOwner();
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(MeasureUnit.class);
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(MeasureUnitCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("uuid").in(filterEnterprise));
		// Map values are cast to String, so a non-String value under "name" or "satCode" throws
		// ClassCastException; an empty or missing value skips that filter.
		if (!StringUtils.isEmpty((String) filtros.get("name"))) {
			criteria.add(Restrictions.ilike("name", (String) filtros.get("name"), MatchMode.ANYWHERE));
		}
		if (!StringUtils.isEmpty((String) filtros.get("satCode"))) {
			criteria.add(Restrictions.ilike("satCode", (String) filtros.get("satCode"), MatchMode.ANYWHERE));
		}
		// Keeps only units whose "delete" flag is false and whose owner matches.
		criteria.add(Restrictions.eq("delete", Boolean.FALSE)).add(Restrictions.eq("owner", owner));
		// There are no joins here, so rowCount counts each unit once.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		// Ceiling division: 7 units with pageSize 5 give 2 pages.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		// The aliases must match SearchMeasureUnitDTO property names for
		// AliasToBeanResultTransformer to fill them; code is projected here but not in
		// findMeasureUnit.
		criteria.setProjection(Projections.projectionList()

				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("name")).add(Projections.property("code").as("code"))
				.add(Projections.property("satCode").as("satCode")));
		criteria.setResultTransformer(new AliasToBeanResultTransformer(SearchMeasureUnitDTO.class));
		criteria.addOrder(Order.asc("name"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		PagePos<SearchMeasureUnitDTO> page = new PagePos<>();
		if (count != 0) {
			List<SearchMeasureUnitDTO> presentations = criteria.list();
			page.setRequest(presentations);
		} else {
			page.setRequest(new ArrayList<>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}

	@Override
	public Optional<MeasureUnit> get(String id) {
		return measureUnitRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<MeasureUnit> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {
	}

	@Override
	public MeasureUnit save(MeasureUnit entity) {
		return measureUnitRepository.save(entity);
	}

	@Override
	public Optional<MeasureUnit> findBySatCode(String satCode) {
		return measureUnitRepository.findBySatCode(satCode);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<SearchMeasureUnitDTO> findMeasureUnit(String name, Enterprise enterprise) {
		// A null or empty name becomes "", and a substring match on "" accepts every non-null
		// value.
		if (StringUtils.isEmpty(name)) {
			name = "";
		}
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(MeasureUnit.class);
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(MeasureUnitCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("uuid").in(filterEnterprise));
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.property("uuid").as("uuid"));
		projList.add(Projections.property("name").as("name"));
		projList.add(Projections.property("satCode").as("satCode"));
		// A unit matches when the text appears in its name or its satCode, ignoring case; results
		// are unordered and capped at 500.
		criteria.add(Restrictions.or(Restrictions.ilike("name", name, MatchMode.ANYWHERE),
				Restrictions.ilike("satCode", name, MatchMode.ANYWHERE))).setProjection(projList).setMaxResults(500)
				.setResultTransformer(new AliasToBeanResultTransformer(SearchMeasureUnitDTO.class));
		return criteria.list();
	}
	
	
	
	@Override
	public MeasureUnit saveObjectFromMessage(MeasureUnit entity) {
		// The catalog list is read first because entity is replaced by the instance that save
		// returns.
		List<MeasureUnitCatalog> catalogs = entity.getCatalog();
		entity = measureUnitRepository.save(entity);
		// Catalog links are updated only for a non-empty list; otherwise this method leaves them
		// untouched.
		if(catalogs != null && !catalogs.isEmpty()) {
			manyToManyRelationshipService.updateManyToManyRelationship(
					MeasureUnitCatalog.class, catalogs,
					entity.getUuid());
		}
		return entity;
		
	}

	@Override
	public Optional<MeasureUnit> get(String id, Enterprise enterprise) {
		// Returns the unit only when a catalog row of this enterprise points at its uuid.
		TypedQuery<MeasureUnit> query1=entityManager.createQuery("Select t from MeasureUnitCatalog c inner join MeasureUnit t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid",MeasureUnit.class).setParameter("enterprise",enterprise).setParameter("uuid", UUID.fromString(id));
		MeasureUnit measureUnit = null;
		// No result leaves measureUnit null.
		try {
			// setMaxResults(1) stops getSingleResult from throwing NonUniqueResultException when
			// several catalog rows of the same enterprise match.
			measureUnit=query1.setMaxResults(1).getSingleResult();
		}catch (NoResultException e) {
		
		}
		return Optional.ofNullable(measureUnit);
	}
	
	
}
