/*
 * Reads and saves catalog items of type SALE_PRODUCT. Single-item reads and saves go through
 * ItemRepository. Listings and searches use Hibernate Criteria on the Session unwrapped from the
 * shared EntityManager. Results are limited to an enterprise by a subquery on ItemsCatalog entity
 * UUIDs, or to the current owner through getOwner() from BaseServiceImpl. The paged methods reuse
 * one Criteria for every query they run: a count projection first, then the data projections. Each
 * step must clear or replace the previous projection, so the order of setProjection, first-result
 * and max-results calls matters.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.repository.ItemRepository;
import io.tellevan.UltimatePOS.service.SaleProductService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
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
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaleProductServiceImpl extends BaseServiceImpl implements SaleProductService {

	private EntityManager entityManager;
	private ItemRepository itemRepository;

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setItemRepository(ItemRepository itemRepository) {
		this.itemRepository = itemRepository;
	}

	@Override
	public Optional<Item> get(String id) {
		// UUID.fromString throws IllegalArgumentException on a malformed id. A found item of
		// another type is hidden behind an empty Optional.
		Optional<Item> supplyOpt = itemRepository.findById(UUID.fromString(id));
		if (supplyOpt.isPresent()) {
			Item supply = supplyOpt.get();
			if (supply.getItemType().equals(ItemType.SALE_PRODUCT)) {
				return supplyOpt;
			}
		}
		return Optional.empty();
	}

	@Override
	public Iterable<Item> getAll() {
		User owner = getOwner();
		Session session = entityManager.unwrap(Session.class);
		// Returns every non-deleted SALE_PRODUCT of the current owner in one unpaged list.
		return session.createCriteria(Item.class).add(Restrictions.eq("owner", owner)).add(Restrictions.eq("delete", false)).add(Restrictions.eq("itemType", ItemType.SALE_PRODUCT)).list();
	}

	@Override
	public void delete(String id) {
	}

	@Override
	public Item save(Item item) {
		// A UUID is generated only when the caller gave none, so existing items keep their key.
		// The owner is always overwritten with the current owner.
		if (item.getUuid() == null) {
			item.setUuid(UUID.randomUUID());
		}
		User owner = getOwner();
		item.setOwner(owner);
		return itemRepository.save(item);
	}

	@Override
	public PagePos<Map<String, Object>> getPaginated(SearchItemDTO filters, Zone zone, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// Left outer joins keep items that have no category, measure unit or zone. The zones join
		// can repeat an item once per zone, which is why the count below is distinct.
		Criteria criteria = session.createCriteria(Item.class).createAlias("category", "category", JoinType.LEFT_OUTER_JOIN).createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
				.createAlias("zones", "zones", JoinType.LEFT_OUTER_JOIN).add(Restrictions.eq("delete", false)).add(Restrictions.eq("itemType", ItemType.SALE_PRODUCT));

		List<String> categoryList = null;
		List<String> providerUUId = null;
		// Subquery of the entityUuid values that ItemsCatalog links to the given enterprise. Only
		// items whose uuid appears there match.
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class).add(Restrictions.eq("enterprise", enterprise)).setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("uuid").in(filterEnterprise));

		// Solo aquellos insumos asignados al proveedor
		if ((providerUUId = filters.getProviders()) != null && !providerUUId.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			// Each provider id must be a valid UUID string, or the whole request fails.
			providerUUId.forEach(providerId -> uuids.add(UUID.fromString(providerId)));
			// Item uuids linked through ProviderItem to any of the listed providers. This is ANDed
			// with the enterprise filter.
			DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class).createAlias("item", "item").createAlias("provider", "provider").setProjection(Projections.property("item.uuid")).add(Restrictions.in("provider.uuid", uuids));
			criteria.add(Property.forName("uuid").in(dc));
		}

		if (filters.getCategoryList() != null && !filters.getCategoryList().isEmpty()) {
			categoryList = filters.getCategoryList();
			List<UUID> categoryListUUID = new ArrayList<UUID>();

			for (String uuidCategoryS : categoryList) {
				UUID uuidCategory = UUID.fromString(uuidCategoryS);
				categoryListUUID.add(uuidCategory);
			}

			if (categoryListUUID != null) {
				// Filters on the left-joined category, so items without a category drop out
				// whenever a category filter is given.
				Criterion categoryCrit = Restrictions.in("category.uuid",categoryListUUID);
				criteria.add(categoryCrit);
			}
			
		}

		if (!StringUtils.isEmpty(filters.getDescription())) {
			// Case-insensitive substring match, for example "cola" matches "Coca Cola 600ml".
			criteria.add(Restrictions.ilike("description", filters.getDescription(), MatchMode.ANYWHERE));
		}

		if (zone != null) {
			// The zone alias is created only here, so it exists only when a zone is requested.
			criteria.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
			criteria.add(Restrictions.eq("zone.uuid", zone.getUuid()));
		}

		

		List<Map<String, Object>> categories = new ArrayList<>();

		// Counts distinct item uuids, not joined rows, so zone duplicates do not inflate the
		// total.
		Long count = (Long) criteria.setProjection(Projections.countDistinct("uuid")).uniqueResult();
		int pageSize = filters.getPageSize();
		Long numPages;
		// Ceiling division. For count 25 and pageSize 10, 25 % 10 is 5, giving 2 + 1 = 3 pages;
		// count 20 gives exactly 2; count 0 gives 0. A pageSize of 0 throws ArithmeticException.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int pageNumber = filters.getPageNumber();
		// Page numbers are zero-based: page 2 with size 10 starts at row 20.
		int initPage = pageNumber * pageSize;
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		// Built now but applied only after the category query, which needs a different projection.
		ProjectionList projections = Projections.projectionList()
				.add(Projections.distinct(Projections.property("uuid").as("uuid")))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("satKey").as("satKey"))
				.add(Projections.property("category.name").as("category"))
				.add(Projections.property("measureUnit.code").as("measureUnit"));

		Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();

		criteria.setProjection(null);

		// Distinct categories of the matching items, returned as filter options
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("category.uuid").as("key")))
				.add(Projections.property("category.name").as("name")));
		// This runs before setFirstResult and setMaxResults, so the category options cover all
		// matching items, not just the current page. Each map has the keys key and name.
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		categories = criteria.list();
		filtersOut.put("categories", categories);

		criteria.setProjection(null);

		// The ordering is added after the category query, so only the page query is sorted by
		// description.
		criteria.setProjection(projections).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).addOrder(Order.asc("description"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		PagePos<Map<String, Object>> page = new PagePos<>();
		// Skips the page query when nothing matched and returns an empty list instead.
		if (count != 0) {
			List<Map<String, Object>> presentations = criteria.list();
			page.setRequest(presentations);
		} else {
			page.setRequest(new ArrayList<Map<String, Object>>(0));
		}
		// The filters map holds only the categories list gathered above.
		page.setFilters(filtersOut);
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}

	@Override
	public PagePos<Map<String, Object>> findByDescAndKey(String param, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session
				.createCriteria(Item.class).createAlias("presentations", "presentations", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("delete", false))
				.add(Restrictions.eq("itemType", ItemType.SALE_PRODUCT));

		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class).add(Restrictions.eq("enterprise", enterprise)).setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("uuid").in(filterEnterprise));
		// Matches when the item description or any presentation clave contains param, ignoring
		// case.
		Criterion descriptionOrKey = Restrictions.or(Restrictions.ilike("description", param, MatchMode.ANYWHERE),
				Restrictions.ilike("presentations.clave", param, MatchMode.ANYWHERE));
		criteria.add(descriptionOrKey);
		// rowCount counts joined item-presentation rows, matching the per-presentation rows
		// returned below.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		// Always the first page of at most 100 rows; numPages is still computed by the same
		// ceiling division.
		int pageSize = 100;
		Long numPages;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int pageNumber = 0;
		int initPage = pageNumber * pageSize;
		criteria.setProjection(null);
		// Each result row is one presentation, carrying its own uuid and clave next to the item
		// description.
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("presentations.uuid").as("uuid"))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("presentations.clave").as("clave"));

		criteria.setProjection(projections).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).addOrder(Order.asc("description"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		PagePos<Map<String, Object>> page = new PagePos<>();
		if (count != 0) {
			List<Map<String, Object>> presentations = criteria.list();
			page.setRequest(presentations);
		} else {
			page.setRequest(new ArrayList<Map<String, Object>>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}

	@Override
	public Optional<Item> get(String id, Enterprise enterprise) {
		
		// JPQL join of ItemsCatalog to Item on the entity UUID. An item matches only if it is
		// catalogued for this enterprise.
		TypedQuery<Item> query = entityManager.createQuery("Select t from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) " + "where c.enterprise = :enterprise and t.uuid = :uuid", Item.class).setParameter("enterprise", enterprise).setParameter("uuid", UUID.fromString(id));
		Item item = null;
		try {
			// getSingleResult throws when there is no row or more than one. Any exception from the
			// query leaves item null, so the caller gets an empty Optional.
			item = query.getSingleResult();
			// A catalogued item of another type is also reported as absent.
			if (!item.getItemType().equals(ItemType.SALE_PRODUCT)) {
				item = null;
			}
		} catch (Exception e) {
		}
		return Optional.ofNullable(item);
	}
}
