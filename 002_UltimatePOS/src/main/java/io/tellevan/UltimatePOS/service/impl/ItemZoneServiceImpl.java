/*
 * Builds paged, filtered item listings for a zone with Hibernate Criteria, and adds or removes an
 * item's zone link by reloading the item through the item service and saving it. Both paged
 * methods keep only items whose uuid appears in the enterprise's ItemsCatalog rows and apply the
 * optional description, category, measure-unit and item-type filters. They then count the distinct
 * items and reuse the same criteria to collect key/name pairs for filter menus before fetching the
 * page itself. getPaginated returns the ItemZone rows of the given zone, while
 * getOnlyItemsPaginated returns items not yet in the zone, wrapped in new ItemZone objects. One
 * criteria object is changed step by step, so the order of its projection, transformer, ordering
 * and paging calls decides what each list call returns.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.ItemZone;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.ItemZoneService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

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
public class ItemZoneServiceImpl extends BaseServiceImpl implements ItemZoneService {
	/**
	 * Each query call unwraps this into a Hibernate Session to use the Criteria API.
	 */
	private EntityManager entityManager;
	private ItemService itemService;

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setItemService(ItemService itemService) {
		this.itemService = itemService;
	}

	@Override
	public PagePos<ItemZone> getPaginated(int pageNumber, int pageSize, SearchItemDTO filters, Zone zone,
			Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(ItemZone.class);
		// Left joins keep items that have no category or measure unit, and the zone uuid
		// restriction keeps only rows of that zone. zone must not be null here because getUuid is
		// called on it.
		criteria.createAlias("zone", "zone", JoinType.LEFT_OUTER_JOIN).createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
				.createAlias("item.category", "category", JoinType.LEFT_OUTER_JOIN)
				.createAlias("item.measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("zone.uuid", zone.getUuid()));
		
		// Subquery of the entityUuid of every catalog row of the enterprise; the item uuid must be
		// among them, which scopes the listing to that enterprise.
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		if (!StringUtils.isEmpty(filters.getDescription())) {
			// Case-insensitive substring match, so "cola" matches "Coca-Cola 600ml".
			criteria.add(Restrictions.ilike("item.description", filters.getDescription(), MatchMode.ANYWHERE));
		}
		if (filters.getCategoryList() != null && !filters.getCategoryList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			// Each string must be UUID text; UUID.fromString throws IllegalArgumentException on
			// anything else, which aborts the whole query.
			filters.getCategoryList().forEach(str -> {
				uuids.add(UUID.fromString(str));
			});
			Criterion categoryCrit = Restrictions.in("category.uuid", uuids);
			criteria.add(categoryCrit);
		}
		if (filters.getMeasureUnitList() != null && !filters.getMeasureUnitList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filters.getMeasureUnitList().forEach(str -> {
				uuids.add(UUID.fromString(str));
			});
			Criterion measureUnitCrit = Restrictions.in("measureUnit.uuid", uuids);
			criteria.add(measureUnitCrit);
		}
		if (filters.getItemsTypes() != null && !filters.getItemsTypes().isEmpty()) {
			List<String> itemsType = filters.getItemsTypes();
			List<ItemType> itemsTypeLast = new ArrayList<>();
			for (String itemType : itemsType) {
				// valueOf needs the exact enum constant name; any other string throws
				// IllegalArgumentException.
				ItemType it = ItemType.valueOf(itemType);
				itemsTypeLast.add(it);
			}
			criteria.add(Restrictions.in("item.itemType", itemsTypeLast));
		}
		// Items are counted distinctly so that join rows do not inflate the total; the projection
		// stays on the criteria until it is replaced below.
		Long count = (Long) criteria.setProjection(Projections.countDistinct("item.uuid")).uniqueResult();
		Long numPages;
		// Ceiling division: count 25 with pageSize 10 gives 2 remainder 5, so 3 pages, and count
		// 20 gives 2. A pageSize of 0 throws ArithmeticException.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		// pageNumber is zero-based: page 2 with size 10 starts at row 20.
		int initPage = pageNumber * pageSize;
		Map<String, List<Map<String, Object>>> filtersReturn = new HashMap<>();
		// The filterDescription entry is always an empty list.
		List<Map<String, Object>> descriptionsFilters = new ArrayList<>();
		filtersReturn.put("filterDescription", descriptionsFilters);
		// Collects the distinct item types present in the filtered result as key/name pairs; both
		// aliases point at the same enum value.
		ProjectionList projectionsItemType = Projections.projectionList()
				.add(Projections.distinct(Projections.property("item.itemType").as("key")))
				.add(Projections.property("item.itemType").as("name"));
		List<Map<String, Object>> typesItems = new ArrayList<>();
		criteria.setProjection(projectionsItemType);
		// ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the aliases "key" and "name".
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		typesItems = criteria.list();
		filtersReturn.put("filterTypesItem", typesItems);
		// Clears the projection so the next filter list starts from the plain criteria.
		criteria.setProjection(null);
		ProjectionList projectionsMeasureUnit = Projections.projectionList()
				.add(Projections.distinct(Projections.property("measureUnit.uuid").as("key")))
				.add(Projections.property("measureUnit.name").as("name"));
		List<Map<String, Object>> measureUnits = new ArrayList<>();
		criteria.setProjection(projectionsMeasureUnit);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		measureUnits = criteria.list();
		filtersReturn.put("filterMeasureUnits", measureUnits);
		criteria.setProjection(null);
		ProjectionList projectionsCategory = Projections.projectionList()
				.add(Projections.distinct(Projections.property("category.uuid").as("key")))
				.add(Projections.property("category.name").as("name"));
		List<Map<String, Object>> categories = new ArrayList<>();
		criteria.setProjection(projectionsCategory);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		categories = criteria.list();
		criteria.setProjection(null);
		filtersReturn.put("filterCategories", categories);
		// Ordering and paging are added only now, so the filter lists above are neither sorted nor
		// paged.
		criteria.addOrder(Order.asc("item.description"));
		// ROOT_ENTITY switches the result from alias maps back to whole ItemZone entities.
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		PagePos<ItemZone> page = new PagePos<>();
		// With no matches the page query is skipped, and the filter map is left unset.
		if (count != 0) {
			List<ItemZone> items = criteria.list();
			page.setRequest(items);
			page.setFilters(filtersReturn);
		} else {
			page.setRequest(new ArrayList<>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}

	@Override
	public PagePos<ItemZone> getOnlyItemsPaginated(int pageNumber, int pageSize, SearchItemDTO filters, Zone zone,
			Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// The root here is Item, so properties have no "item." prefix, unlike in getPaginated.
		Criteria criteria = session.createCriteria(Item.class);
		criteria.createAlias("category", "category", JoinType.LEFT_OUTER_JOIN)
				.createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN);
				
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("uuid").in(filterEnterprise));
		if (!StringUtils.isEmpty(filters.getDescription())) {
			criteria.add(Restrictions.ilike("description", filters.getDescription(), MatchMode.ANYWHERE));
		}
		if (filters.getCategoryList() != null && !filters.getCategoryList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filters.getCategoryList().forEach(str -> {
				uuids.add(UUID.fromString(str));
			});
			Criterion categoryCrit = Restrictions.in("category.uuid", uuids);
			criteria.add(categoryCrit);
		}
		if (filters.getMeasureUnitList() != null && !filters.getMeasureUnitList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filters.getMeasureUnitList().forEach(str -> {
				uuids.add(UUID.fromString(str));
			});
			Criterion measureUnitCrit = Restrictions.in("measureUnit.uuid", uuids);
			criteria.add(measureUnitCrit);
		}
		if (filters.getItemsTypes() != null && !filters.getItemsTypes().isEmpty()) {
			List<String> itemsType = filters.getItemsTypes();
			List<ItemType> itemsTypeLast = new ArrayList<>();
			for (String itemType : itemsType) {
				ItemType it = ItemType.valueOf(itemType);
				itemsTypeLast.add(it);
			}
			criteria.add(Restrictions.in("itemType", itemsTypeLast));
		}
		// With a zone, items that already have an ItemZone row for it are excluded. With a null
		// zone, every enterprise item that matches the filters is listed.
		if(zone != null) {
			DetachedCriteria itemsInZone = DetachedCriteria.forClass(ItemZone.class)
					.createAlias("item", "item")
					.add(Restrictions.eq("zone", zone))
					.setProjection(Projections.projectionList().add(Projections.property("item.uuid").as("uuid")));
			criteria.add(Property.forName("uuid").notIn(itemsInZone));
		}

		// Counted distinct so each item is counted once.
		Long count = (Long) criteria.setProjection(Projections.countDistinct("uuid")).uniqueResult();
		Long numPages;
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = count / pageSize + 1;
		}
		int initPage = pageNumber * pageSize;
		Map<String, List<Map<String, Object>>> filtersReturn = new HashMap<>();
		List<Map<String, Object>> descriptionsFilters = new ArrayList<>();
		filtersReturn.put("filterDescription", descriptionsFilters);
		ProjectionList projectionsItemType = Projections.projectionList()
				.add(Projections.distinct(Projections.property("itemType").as("key")))
				.add(Projections.property("itemType").as("name"));
		List<Map<String, Object>> typesItems = new ArrayList<>();
		criteria.setProjection(projectionsItemType);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		typesItems = criteria.list();
		filtersReturn.put("filterTypesItem", typesItems);
		criteria.setProjection(null);
		ProjectionList projectionsMeasureUnit = Projections.projectionList()
				.add(Projections.distinct(Projections.property("measureUnit.uuid").as("key")))
				.add(Projections.property("measureUnit.name").as("name"));
		List<Map<String, Object>> measureUnits = new ArrayList<>();
		criteria.setProjection(projectionsMeasureUnit);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		measureUnits = criteria.list();
		filtersReturn.put("filterMeasureUnits", measureUnits);
		criteria.setProjection(null);
		ProjectionList projectionsCategory = Projections.projectionList()
				.add(Projections.distinct(Projections.property("category.uuid").as("key")))
				.add(Projections.property("category.name").as("name"));
		List<Map<String, Object>> categories = new ArrayList<>();
		criteria.setProjection(projectionsCategory);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		categories = criteria.list();
		criteria.setProjection(null);
		filtersReturn.put("filterCategories", categories);
		criteria.addOrder(Order.asc("description"));

		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		PagePos<ItemZone> page = new PagePos<>();
		if (count != 0) {
			List<Item> items = criteria.list();
			List<ItemZone> itemZoneList = new ArrayList<>();
			// Each item is wrapped in a new, unsaved ItemZone with no zone and isSalable false, so
			// the page has the same type as getPaginated's.
			for (Item item : items) {
				ItemZone itemZone = new ItemZone();
				itemZone.setItem(item);
				itemZone.setIsSalable(false);
				itemZoneList.add(itemZone);
			}
			page.setRequest(itemZoneList);
			page.setFilters(filtersReturn);
		} else {
			page.setRequest(new ArrayList<>(0));
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}

	@Override
	@Transactional
	public void saveItemZone(Item item, ItemZone itemZone) {
		// Reloads the item by uuid so the zone is attached to the loaded instance; the uuid must
		// belong to a stored item.
		Item itemHidated=itemService.get(item.getUuid().toString()).orElse(null);
		// Load, add and save run in one transaction.
		itemHidated.addItemZone(itemZone);
		itemHidated=itemService.save(itemHidated);
	}

	@Override
	@Transactional
	public void removeItemZone(Item item, ItemZone itemZone) {
		Item itemHidated=itemService.get(item.getUuid().toString()).orElse(null);
		// Points the passed itemZone at the loaded item before the item's zones are searched for
		// it with contains.
		itemZone.setItem(itemHidated);
		// An itemZone that is not in the item's zones returns without saving anything.
		if(!itemHidated.getZones().contains(itemZone))
			return;
		itemHidated.getZones().remove(itemZone);
		itemHidated=itemService.save(itemHidated);
	}
	

}
