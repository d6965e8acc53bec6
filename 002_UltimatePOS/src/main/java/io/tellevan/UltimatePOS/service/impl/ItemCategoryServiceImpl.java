/*
 * Manages item categories: persistence goes through a repository, and most reads use Hibernate
 * Criteria on the session unwrapped from the JPA entity manager. Nearly every listing query keeps
 * only categories whose uuid appears in a CategoryCatalog row for the given enterprise, using the
 * same subquery each time. Columns are projected under aliases that match property names, so
 * AliasToBeanResultTransformer can fill ItemCategoryBtnDTO (or ItemCategory). The paged methods
 * first run a row-count projection on the criteria, then swap in the column projection, ordering
 * and offset, so every filter added before the count also shapes the page. Enterprise-scoped
 * single lookups go through get(id, enterprise), while get(id) only checks the delete flag.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.CategoryCatalog;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.ItemCategoryType;
import io.tellevan.UltimatePOS.domain.ItemCategoryTypeNode;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.ItemCategoryBtnDTO;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.ItemCategorySearchDTO;
import io.tellevan.UltimatePOS.repository.ItemCategoryRepository;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ItemCategoryServiceImpl extends BaseServiceImpl implements ItemCategoryService {

    /**
     * Used for the simple lookups and saves; every Criteria and JPQL query goes through
     * entityManager instead.
     */
    private ItemCategoryRepository itemCategoryRepository;
    /**
     * Each query method unwraps this into a Hibernate Session to reach the legacy Criteria API.
     */
    private EntityManager entityManager;
    /**
     * Persists each item that itemsToNewCategory moves into another category.
     */
    private ItemService itemService;
    /**
     * Syncs the CategoryCatalog link rows after saveObjectFromMessage stores a category.
     */
    private ManyToManyRelationshipService manyToManyRelationshipService;

    /**
     * Dependencies arrive through setters, so they stay null unless Spring builds and wires this
     * bean.
     */
    @Autowired
    public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
        this.manyToManyRelationshipService = manyToManyRelationshipService;
    }

    @Autowired
    public void setItemService(ItemService itemService) {
        this.itemService = itemService;
    }

    @Autowired
    public void setItemCategoryRepository(ItemCategoryRepository itemCategoryRepository) {
        this.itemCategoryRepository = itemCategoryRepository;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Optional<ItemCategory> get(String id) {
        // Only non-deleted categories are returned, with no enterprise or owner check;
        // UUID.fromString throws IllegalArgumentException on a malformed id.
        return itemCategoryRepository.findByUuidAndDelete(UUID.fromString(id), false);
    }

    @Override
    public Iterable<ItemCategory> getAll() {
        // Results are limited to the owner resolved by the inherited getOwner(), not to an
        // enterprise.
        User owner = this.getOwner();
        return itemCategoryRepository.findByOwner(owner);
    }

    @Override
    public void delete(String id) {
        // Removes the row itself through the repository rather than setting the delete flag that
        // the queries filter on.
        itemCategoryRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public ItemCategory save(ItemCategory itemCategory) {
        // A uuid is generated only for a new category, so saving an existing one keeps its
        // identity.
        if (itemCategory.getUuid() == null) {
            itemCategory.setUuid(UUID.randomUUID());
        }

        // An owner already set is kept; only a missing one is filled from the current owner.
        if (itemCategory.getOwner() == null) {
            User owner = this.getOwner();
            itemCategory.setOwner(owner);
        }

        return itemCategoryRepository.save(itemCategory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @Cacheable(value = "parentCategories")
    public List<ItemCategoryBtnDTO> getParentCategories(Enterprise enterprise) {
        // Results are cached under "parentCategories" keyed by the enterprise argument, so a
        // repeated call with an equal enterprise can return the cached list without running this
        // query.
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("image").as("image"))
                .add(Projections.property("color").as("color"));
        // Top-level categories: not deleted, no parent, node type Root and type SALE_PRODUCT,
        // sorted by name; the left join alias makes the parent association usable in the isNull
        // restriction.
        Criteria criteria = session.createCriteria(ItemCategory.class)
                .createAlias("itemCategory", "itemCategory", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .add(Restrictions.isNull("itemCategory"))
                .add(Restrictions.eq("typeNode", ItemCategoryTypeNode.Root))
                .add(Restrictions.eq("type", ItemCategoryType.SALE_PRODUCT))
                .addOrder(Order.asc("name"))
                .setProjection(projections)
                .setResultTransformer(new AliasToBeanResultTransformer(ItemCategoryBtnDTO.class))
                .setReadOnly(true);
        // Subquery of catalog entity uuids for the enterprise; a category only shows up here if it
        // has a catalog link to that enterprise.
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));
        List<ItemCategoryBtnDTO> categories = criteria.list();
        // Guards against a null list so callers always get a list back.
        return categories != null ? categories : Collections.EMPTY_LIST;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ItemCategory saveObjectFromMessage(ItemCategory entity) {
        // The catalog list is read before saving so it can be passed on even if save returns a
        // different instance than the argument.
        List<CategoryCatalog> catalogs = entity.getCatalog();
        entity = itemCategoryRepository.save(entity);
        // Link rows are synced only when the message carried catalogs, and they use the uuid of
        // the saved entity.
        if(catalogs != null && !catalogs.isEmpty()) {
            manyToManyRelationshipService.updateManyToManyRelationship(CategoryCatalog.class, catalogs, entity.getUuid());
        }
        return entity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> validateCategory(ItemCategory category, Boolean exists, Enterprise enterprise) {
        // The map always carries "isValid" and, on failure, a user-facing "message".
        Map<String, Object> response = new HashMap<>();
        UUID categoryUuid = category.getUuid();
        // A null uuid fails at once, since toString below would throw on it.
        if (categoryUuid == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Id de categoría es requerida");
            return response;
        }
        // The response map is replaced by the string check's own map, which is expected to hold an
        // "isValid" Boolean.
        response = StringsUtils.validateVariables(categoryUuid.toString(), true, "Id de categoría");
        if (!(Boolean) response.get("isValid")) {
            return response;
        }
        // Existence is checked only on request and only within the enterprise's catalogs; a null
        // exists unboxes to a NullPointerException.
        if (exists) {
            ItemCategory _category = this.get((categoryUuid.toString()), enterprise).orElse(null);
            if(_category == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", String.format("No se encontró categoría con el Id %s", categoryUuid.toString()));
                return response;
            }
        }
        response.put("isValid", Boolean.TRUE);
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public PagePos<ItemCategoryBtnDTO> itemsToNewCategory(Map<String, Object> params) {
        Session session = entityManager.unwrap(Session.class);

        // Expects "listItems" as a list of uuid strings and "category" as a uuid string; a
        // malformed uuid throws before any item changes.
        List<String> listItems = (List<String>) params.get("listItems");
        List<UUID> items = listItems.stream().map(UUID::fromString).collect(Collectors.toList());
        String categoryUuid = (String) params.get("category");

        // An unknown or deleted category returns an empty page and leaves every item untouched.
        ItemCategory category = this.get(categoryUuid).orElse(null);
        if (category == null) {
            return new PagePos<>();
        }

        // Loads all requested items in one query; uuids that match no item are skipped without
        // error.
        List<Item> itemList = session.createCriteria(Item.class)
                .add(Restrictions.in("uuid", items))
                .list();

        // Each item is reassigned and saved through the item service inside this method's
        // transaction.
        for (Item item : itemList) {
            item.setCategory(category);
            itemService.save(item);
        }

        // The returned page has no request list or totals set; only the reassignment matters to
        // callers.
        PagePos<ItemCategoryBtnDTO> page = new PagePos<>();

        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PagePos<ItemCategoryBtnDTO> findAllSubcategories(String uuid, Enterprise enterprise) {
        // Lists categories linked to the enterprise, optionally narrowed to the children of one
        // parent.
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("image").as("image"))
                .add(Projections.property("color").as("color"))
                .add(Projections.property("itemCategory.uuid").as("parentUuid"))
                .add(Projections.property("itemCategory.uuid").as("parentUuid"))
                .add(Projections.property("typeNode").as("typeNode"));
        Criteria criteria = session.createCriteria(ItemCategory.class)
                .add(Restrictions.eq("delete", Boolean.FALSE));
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));
        criteria.setProjection(Projections.rowCount());
        // The count runs before the parent filter is added, so it counts every non-deleted
        // category linked to the enterprise and only decides whether the list query runs.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        // With a null or empty uuid no parent filter is added, so every linked category is listed.
        if (uuid != null && !uuid.isEmpty()) {
            UUID uuidCategory = UUID.fromString(uuid);
            criteria.add(Restrictions.in("itemCategory.uuid", uuidCategory));
        }

        criteria.setProjection(projections);
        criteria.addOrder(Order.asc("name"));

        criteria.setResultTransformer(new AliasToBeanResultTransformer(ItemCategoryBtnDTO.class));
        PagePos<ItemCategoryBtnDTO> page = new PagePos<>();

        // A zero count skips the second query and returns an empty list.
        if (count != 0) {
            List<ItemCategoryBtnDTO> presentations = criteria.list();
            page.setRequest(presentations);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PagePos<ItemCategoryBtnDTO> findAllClasifications(String categoryType, Enterprise enterprise) {
        // Lists Root categories for the enterprise, optionally of one category type.
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("image").as("image"))
                .add(Projections.property("color").as("color"))
                .add(Projections.property("itemCategory.uuid").as("parentUuid"))
                .add(Projections.property("typeNode").as("typeNode"));
        Criteria criteria = session.createCriteria(ItemCategory.class)
                .createAlias("itemCategory", "itemCategory", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", Boolean.FALSE));
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));
        // Only the exact strings "SALE_PRODUCT" and "SUPPLY" add a type filter; any other value
        // lists both types, and a null categoryType throws NullPointerException.
        if (categoryType.equals("SALE_PRODUCT")) {
            criteria.add(Restrictions.eq("type", ItemCategoryType.SALE_PRODUCT));
        } else if (categoryType.equals("SUPPLY")) {
            criteria.add(Restrictions.eq("type", ItemCategoryType.SUPPLY));
        }
        // Only Root nodes are kept, whatever type filter was applied.
        criteria.add(Restrictions.eq("typeNode", ItemCategoryTypeNode.Root));
        criteria.setProjection(projections);
        criteria.addOrder(Order.asc("name"));

        criteria.setResultTransformer(new AliasToBeanResultTransformer(ItemCategoryBtnDTO.class));
        PagePos<ItemCategoryBtnDTO> page = new PagePos<>();

        List<ItemCategoryBtnDTO> presentations = criteria.list();
        if (presentations != null) {
            page.setRequest(presentations);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PagePos<ItemCategoryBtnDTO> findAllParentCategories(String uuidClasification, Enterprise enterprise) {
        // Lists categories whose classification is the given category, within the enterprise.
        Session session = entityManager.unwrap(Session.class);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("image").as("image"))
                .add(Projections.property("color").as("color"))
                .add(Projections.property("itemCategory.uuid").as("parentUuid"))
                .add(Projections.property("typeNode").as("typeNode"));
        Criteria criteria = session.createCriteria(ItemCategory.class)
                .createAlias("itemCategory", "itemCategory", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", Boolean.FALSE));
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));
        criteria.setProjection(projections);
        criteria.addOrder(Order.asc("name"));

        criteria.setResultTransformer(new AliasToBeanResultTransformer(ItemCategoryBtnDTO.class));
        PagePos<ItemCategoryBtnDTO> page = new PagePos<>();
        // The classification is looked up inside the enterprise's catalogs; if it is missing the
        // query is never run and an empty list is returned.
        ItemCategory clasification = this.get(uuidClasification, enterprise).orElse(null);
        if(clasification == null) {
            page.setRequest(new ArrayList<>(0));
            return page;
        }
        // Restricts on the classification association, which compares by the entity's identifier.
        criteria.add(Restrictions.eq("classification", clasification));

        List<ItemCategoryBtnDTO> categories = criteria.list();
        if (categories != null) {
            page.setRequest(categories);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PagePos<ItemCategoryBtnDTO> findAllPaginableFilter(
            int pageNumber, int pageSize, Map<String, Object> filtros, Enterprise enterprise) {
        // Paged, filtered listing; pageNumber is zero-based and filtros may hold "name", "type"
        // and "typeNode".
        Session session = entityManager.unwrap(Session.class);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("image").as("image"))
                .add(Projections.property("color").as("color"))
                .add(Projections.property("itemCategory.uuid").as("parentUuid"))
                .add(Projections.property("typeNode").as("typeNode"))
                .add(Projections.property("type").as("type"));
        Criteria criteria = session.createCriteria(ItemCategory.class)
                .createAlias("itemCategory", "itemCategory", JoinType.LEFT_OUTER_JOIN)
                .createAlias("classification", "classification", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", Boolean.FALSE));
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));

        // Case-insensitive substring match on name; an empty name adds no filter.
        if (filtros.containsKey("name") && !StringUtils.isEmpty((String) filtros.get("name")) && filtros.get("name") != null) {
            criteria.add(Restrictions.ilike("name", (String) filtros.get("name"), MatchMode.ANYWHERE));
        }
        if (filtros.containsKey("type") && filtros.get("type") != null) {
            // valueOf throws IllegalArgumentException for a type string that matches no constant
            // name.
            ItemCategoryType type = ItemCategoryType.valueOf((String) filtros.get("type"));
            criteria.add(Restrictions.eq("type", type));
        }
        if (filtros.containsKey("typeNode") && filtros.get("typeNode") != null) {
            // The same rule holds here: the string must exactly match an ItemCategoryTypeNode
            // constant name.
            ItemCategoryTypeNode type = ItemCategoryTypeNode.valueOf((String) filtros.get("typeNode"));
            criteria.add(Restrictions.eq("typeNode", type));
        }
        if (filtros.containsKey("name") && !StringUtils.isEmpty((String) filtros.get("name")) && filtros.get("name") != null) {
            criteria.add(Restrictions.ilike("name", (String) filtros.get("name"), MatchMode.ANYWHERE));
        }

        criteria.setProjection(Projections.rowCount());
        // The count sees every filter added so far, so totals match the filtered page.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;
        // Ceiling division: count 25 with pageSize 10 gives 2 + 1 = 3 pages, count 20 gives 2; a
        // pageSize of 0 throws ArithmeticException.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = count / pageSize + 1;
        }
        // Offset of the first row: pageNumber 2 with pageSize 10 starts at row 20.
        int initPage = pageNumber * pageSize;
        criteria.setProjection(projections);
        criteria.addOrder(Order.asc("name"));
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(ItemCategoryBtnDTO.class));
        PagePos<ItemCategoryBtnDTO> page = new PagePos<>();

        // A zero count skips the data query and returns an empty list.
        if (count != 0) {
            List<ItemCategoryBtnDTO> presentations = criteria.list();
            page.setRequest(presentations);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        // Totals are set even when the list is empty, so callers can still draw the pager.
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> findAllItemsIn(ItemCategory category) {
        // Returns only the description strings of items in the category that belong to the current
        // owner.
        Session session = entityManager.unwrap(Session.class);
        User owner = this.getOwner();

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("description").as("description"));
        Criteria criteria = session.createCriteria(Item.class)
                .add(Restrictions.eq("category", category))
                .add(Restrictions.eq("owner", owner))
                .setProjection(projections);
        return criteria.list();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public PagePos<ItemCategoryBtnDTO> findAllPaginableFunction(int pageNumber, int pageSize,
                                                                Function<Criteria, Criteria> before, Function<Criteria, Criteria> after,
                                                                Object... params) {
        // Lets callers shape the query: before adds restrictions that count toward the total, and
        // after adds projection, ordering or transformers for the page only.
        Session session = entityManager.unwrap(Session.class);
        Enterprise enterprise = null;
        // The enterprise must be passed among params; if several are passed, the last one wins.
        for(Object object: params) {
            if(object instanceof Enterprise) {
                enterprise = (Enterprise)object;
            }
        }
        if(enterprise == null) {
            throw new IllegalStateException("This method required ");
        }
        Criteria criteria = session.createCriteria(ItemCategory.class);
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));
        // Restrictions added by before run ahead of the count, so they shape both the total and
        // the page.
        criteria = before.apply(criteria);
        criteria.setProjection(Projections.rowCount());
        // The row count comes back as a single-element list, so the first element is the total.
        Long totalItem = (Long) criteria.list().iterator().next();
        // The count projection is cleared so after can set its own projection; without one the
        // query returns whole entities.
        criteria.setProjection(null);
        criteria = after.apply(criteria);
        // Offset is pageNumber * pageSize, the same zero-based paging as findAllPaginableFilter;
        // total pages are not computed here.
        criteria.setMaxResults(pageSize).setFirstResult(pageNumber * pageSize);
        List<ItemCategoryBtnDTO> categories = criteria.list();
        PagePos<ItemCategoryBtnDTO> pag = new PagePos<>();
        pag.setTotalItems(totalItem);
        pag.setRequest(categories);
        return pag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public boolean haveChilds(UUID categoryUUID, Enterprise enterprise) {
        // The inner join keeps only categories that have a parent; it counts non-deleted Leaf
        // SALE_PRODUCT children of the given parent linked to the enterprise.
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(ItemCategory.class)
                .createAlias("itemCategory", "itemCategory")
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .add(Restrictions.eq("type", ItemCategoryType.SALE_PRODUCT))
                .add(Restrictions.eq("typeNode", ItemCategoryTypeNode.Leaf))
                .add(Restrictions.eq("itemCategory.uuid", categoryUUID));
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));
        criteria.setProjection(Projections.rowCount());
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        // True when at least one such child exists.
        return count > 0;
    }

    @Override
    public PagePos<ItemCategory> getCategoriesByItemType(int pageSize, int pageNumber, ItemCategorySearchDTO filters, Enterprise enterprise) {
        Session session = entityManager.unwrap(Session.class);

        // Only these four properties are filled on the returned ItemCategory objects; they are
        // built by the transformer, not loaded as managed entities.
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("typeNode").as("typeNode"))
                .add(Projections.property("type").as("type"));

        // Only Leaf nodes are considered; the type filter always applies and the name search only
        // when a param is given.
        Criteria criteria = session.createCriteria(ItemCategory.class)
                .add(Restrictions.eq("typeNode", ItemCategoryTypeNode.Leaf));
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(CategoryCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));
        criteria.setProjection(Projections.rowCount());
        criteria.add(Restrictions.eq("type", filters.getType()));

        if (filters.getParam() != null) {
            criteria.add(Restrictions.ilike("name", filters.getParam(), MatchMode.ANYWHERE));
        }

        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;
        // Same ceiling division as in findAllPaginableFilter, e.g. count 7 with pageSize 5 gives 2
        // pages.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = count / pageSize + 1;
        }
        int initPage = pageNumber * pageSize;
        criteria.setProjection(projections);
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(ItemCategory.class));
        PagePos<ItemCategory> page = new PagePos<>();

        if (count != 0) {
            List<ItemCategory> categories = criteria.list();
            page.setRequest(categories);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    @Override
    public Optional<ItemCategory> get(String id, Enterprise enterprise) {
        // Joins the catalog link to the category by uuid, so a category is found only if the
        // enterprise has a catalog row for it; getSingleResult throws NonUniqueResultException if
        // several rows match.
        TypedQuery<ItemCategory> query = entityManager.createQuery(
                "Select t from CategoryCatalog c inner join ItemCategory t on (t.uuid = c.entityUuid) " +
                        "where c.enterprise = :enterprise and t.uuid = :uuid", ItemCategory.class)
                .setParameter("enterprise", enterprise)
                .setParameter("uuid", UUID.fromString(id));
        ItemCategory itemCategory = null;
        try {
            itemCategory = query.getSingleResult();
        } catch (NoResultException e) {
            // no match: an empty Optional is returned
        }
        return Optional.ofNullable(itemCategory);
    }
}
