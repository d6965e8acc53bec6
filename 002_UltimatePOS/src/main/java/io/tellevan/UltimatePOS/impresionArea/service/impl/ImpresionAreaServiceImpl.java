/*
 * Manages print areas, using Spring Data for simple CRUD and Hibernate Criteria or JPQL on the
 * injected EntityManager for enterprise-scoped queries. An area belongs to an enterprise through
 * ImpressionAreaCatalog rows whose entityUuid holds the area's uuid, so each enterprise-scoped
 * query adds a subquery or join on that table. Saving first persists the area, then rewrites its
 * catalog links using the stored uuid. The two paged listings count the matching rows, derive the
 * page total, and then reuse the same criteria to fetch one page as DTOs.
 */
package io.tellevan.UltimatePOS.impresionArea.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ImpressionAreaCatalog;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaType;
import io.tellevan.UltimatePOS.domain.impresionArea.dto.ImpresionAreaDTO;
import io.tellevan.UltimatePOS.impresionArea.repository.ImpresionAreaRepository;
import io.tellevan.UltimatePOS.impresionArea.service.ImpresionAreaService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.dto.UserDTO;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImpresionAreaServiceImpl implements ImpresionAreaService {

	private ImpresionAreaRepository impAreaRepo;
	private ManyToManyRelationshipService manyToManyRelationshipService;

	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}

	/**
	 * This is field-injected and is unwrapped into a Hibernate Session for the Criteria queries.
	 */
	@Autowired
	private EntityManager entityManager;

	@Autowired
	public void setIumpAreaRepo(ImpresionAreaRepository iumpAreaRepo) {
		this.impAreaRepo = iumpAreaRepo;
	}

	@Override
	public Optional<ImpresionArea> get(String id) {
		return this.impAreaRepo.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<ImpresionArea> getAll() {
		return this.impAreaRepo.findAll();
	}

	@Override
	public void delete(String id) {
		this.impAreaRepo.deleteById(UUID.fromString(id));
	}

	@Override
	public ImpresionArea save(ImpresionArea entity) {
		return this.impAreaRepo.save(entity);
	}

	@Override
	public Optional<ImpresionArea> getAreaByName(String name) {
		return this.impAreaRepo.findByName(name);
	}

	@Override
	@Transactional
	public PagePos<ImpresionAreaConfig> getAreaByPresentations(Set<Presentation> presentation, Place place) {
		Session s = entityManager.unwrap(Session.class);
		// Selects only DEFAULT-type configs for the given place whose presentation is in the set.
		// The aliases are left outer joins so restrictions can reach the joined paths. The
		// presentation's modifiers load by separate selects, not inside the joined query.
		Criteria criteria = s.createCriteria(ImpresionAreaConfig.class)
				.createAlias("area", "area", JoinType.LEFT_OUTER_JOIN)
				.createAlias("placePresentation", "placePresentation", JoinType.LEFT_OUTER_JOIN)
				.createAlias("placePresentation.presentation", "presentation", JoinType.LEFT_OUTER_JOIN)
				.setFetchMode("presentation.presentationModifiers", FetchMode.SELECT)
				.add(Restrictions.eq("placePresentation.place", place))
				.add(Restrictions.in("placePresentation.presentation", presentation))
				.add(Restrictions.eq("impresionAreaType", ImpresionAreaType.DEFAULT));

		// This subquery lists the uuids of areas catalogued for the place's enterprise, so configs
		// that point at another enterprise's area are left out.
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ImpressionAreaCatalog.class)
				.add(Restrictions.eq("enterprise", place.getEnterprise())).setProjection(
						Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));

		criteria.add(Property.forName("area.uuid").in(filterEnterprise));

		List<ImpresionAreaConfig> areaPresList = (List<ImpresionAreaConfig>) criteria.list();
		PagePos<ImpresionAreaConfig> pagePres = new PagePos<>();
		// Only the result list is set; this page object carries no totals.
		pagePres.setRequest(areaPresList);

		return pagePres;
	}

	@Override
	@Transactional
	public PagePos<UserDTO> getAllArea(Map<String, Object> params, int pageSize, int pageNumber, Enterprise enterprise) {
		Session s = entityManager.unwrap(Session.class);
		Criteria criteria = s.createCriteria(ImpresionArea.class);

		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ImpressionAreaCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise)).setProjection(
						Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));

		criteria.add(Property.forName("uuid").in(filterEnterprise));

		// The count runs first, as a row-count projection on the same criteria; a pageSize of zero
		// makes the modulo below throw ArithmeticException.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		// Rounds up. For example, 25 rows with pageSize 10 gives 25 % 10 = 5, so 25 / 10 + 1 = 3
		// pages, while 20 rows gives exactly 2.
		if (count % pageSize == 0L) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1L;
		}

		// pageNumber is zero-based: page 2 with pageSize 10 starts at row 20.
		int initPage = pageNumber * pageSize;
		// Clearing the count projection and resetting the transformer turns the criteria back into
		// an entity query before the listing projection is set.
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		criteria.setProjection(Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("userName")));
		criteria.addOrder(Order.desc("name"));
		// This must come after setProjection, which replaces the result transformer. The aliases
		// uuid and userName must match UserDTO properties.
		criteria.setResultTransformer(new AliasToBeanResultTransformer(UserDTO.class));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);

		// With no rows, the page query is skipped and an empty list is returned with zero items
		// and zero pages.
		if (count != 0) {
			PagePos<UserDTO> page = new PagePos<>();
			List<UserDTO> results = criteria.list();
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<UserDTO> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}
	
	@Override
	public ImpresionArea saveObjectFromMessage(ImpresionArea entity) {

		// The catalog list is read before saving because save may return a different instance. The
		// links are written after save so the area's uuid is known.
		List<ImpressionAreaCatalog> catalogs = entity.getCatalog();
		entity = impAreaRepo.save(entity);

		// A null or empty list leaves the area's existing catalog links untouched.
		if (catalogs != null && !catalogs.isEmpty()) {
			manyToManyRelationshipService.updateManyToManyRelationship(ImpressionAreaCatalog.class, catalogs,
					entity.getUuid());
		}

		return entity;
	}

	@Override
	@Transactional
	public PagePos<ImpresionAreaDTO> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros,
			Enterprise enterprise) {
		Session s = entityManager.unwrap(Session.class);
		Criteria criteria = s.createCriteria(ImpresionArea.class);

		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ImpressionAreaCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise)).setProjection(
						Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));

		criteria.add(Property.forName("uuid").in(filterEnterprise));

		// This is an optional case-insensitive substring filter on the name; a non-String value
		// makes the cast throw ClassCastException.
		if (filtros.containsKey("name") && !StringUtils.isEmpty((String) filtros.get("name"))) {
			criteria.add(Restrictions.ilike("name", (String) filtros.get("name"), MatchMode.ANYWHERE));
		}

		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		if (count % pageSize == 0L) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1L;
		}

		int initPage = pageNumber * pageSize;
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		// Projects uuid, name and enabled into ImpresionAreaDTO; the counting and paging around it
		// follow the same steps as getAllArea.
		criteria.setProjection(Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("name"))
				.add(Projections.property("enabled").as("enabled")));
		criteria.addOrder(Order.desc("name"));
		criteria.setResultTransformer(new AliasToBeanResultTransformer(ImpresionAreaDTO.class));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);

		if (count != 0) {
			PagePos<ImpresionAreaDTO> page = new PagePos<>();
			List<ImpresionAreaDTO> results = criteria.list();
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<ImpresionAreaDTO> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}

	@Override
	public Optional<ImpresionArea> get(String id, Enterprise enterprise) {
		// Returns the area only if a catalog row links it to the given enterprise; a malformed id
		// throws from UUID.fromString.
		TypedQuery<ImpresionArea> query = this.entityManager
				.createQuery(
						"Select t from ImpressionAreaCatalog c " + "inner join ImpresionArea t on (t.uuid = c.entityUuid) "
								+ "where c.enterprise = :enterprise " + "and t.uuid = :uuid",
						ImpresionArea.class)
				.setParameter("enterprise", enterprise).setParameter("uuid", UUID.fromString(id));
		ImpresionArea impresionArea = null;
		try {
			// Two catalog rows for the same pair link the same area, so only the first row is read.
			impresionArea = query.setMaxResults(1).getSingleResult();
		} catch (NoResultException e) {
			// Sin resultado para la empresa: se devuelve un opcional vacio
		}
		// The null left by a caught NoResultException becomes an empty Optional.
		return Optional.ofNullable(impresionArea);
	}

}
