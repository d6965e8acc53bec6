/*
 * Serves items flagged as elaborated supplies: it reads and saves them for the current owner,
 * lists their recipe presentations, checks an incoming item before it is stored, and builds a
 * filtered, paged listing with facet lists. Reads go either through the Spring Data repository or
 * through Hibernate Criteria built on the Session unwrapped from the injected EntityManager.
 * Validation looks up measure units, categories and presentations within an enterprise through the
 * injected services. It reports its outcome as a map holding an isValid flag and, on failure, a
 * message, and it stops at the first problem found.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.repository.ItemRepository;
import io.tellevan.UltimatePOS.service.ElaboratedSupplyService;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.MeasureUnitService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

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
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElaboratedSupplyServiceImpl extends BaseServiceImpl implements ElaboratedSupplyService {

    private static final Boolean TRUE = Boolean.TRUE;
    private static final Boolean FALSE = Boolean.FALSE;
    /**
     * Keys of the map that validateBody returns: callers read isValid to decide, and message to
     * report the reason.
     */
    private static final String IS_VALID = "isValid";
    private static final String MESSAGE = "message";
    private static final Logger LOGGER = LoggerFactory.getLogger(ElaboratedSupplyServiceImpl.class.getName());
    /**
     * Filled by the setters below, so these stay null unless Spring builds this class as a bean.
     */
    private EntityManager entityManager;
    private ItemRepository itemRepository;
    private ItemCategoryService itemCategoryService;
    private MeasureUnitService measureUnitService;
    private PresentationService presentationService;

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Autowired
    public void setItemRepository(ItemRepository itemRepository) {
        this.itemRepository = itemRepository;
    }

    @Autowired
    public void setItemCategoryService(ItemCategoryService itemCategoryService) {
        this.itemCategoryService = itemCategoryService;
    }

    @Autowired
    public void setMeasureUnitService(MeasureUnitService measureUnitService) {
        this.measureUnitService = measureUnitService;
    }

    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }

    @Override
    public Optional<Item> get(String id) {
        // UUID.fromString throws IllegalArgumentException for text that is not in UUID form. The
        // lookup does not check owner or enterprise.
        return itemRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<Item> getAll() {
        User owner = this.getOwner();
        // Only items whose owner is the user returned by the inherited getOwner are listed.
        return itemRepository.findByOwner(owner);
    }

    @Override
    public void delete(String id) {

    }

    @Override
    public Item save(Item item) {
        // A new UUID is assigned only when none is set, so an item that arrives with a UUID keeps
        // it.
        if (item.getUuid() == null) {
            item.setUuid(UUID.randomUUID());
        }
        User owner = this.getOwner();
        // The owner is overwritten on every save with the current owner, whatever the caller set.
        item.setOwner(owner);
        return itemRepository.save(item);
    }

    @Override
    public List<Presentation> getRecipesBySupply(UUID uuid) {
        Session session = entityManager.unwrap(Session.class);
        // AliasToBeanResultTransformer sets each alias onto a new Presentation, so every alias
        // must match a Presentation property. Fields that are not projected stay unset on the
        // returned objects.
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("item").as("item"))
                .add(Projections.property("uuid"), "uuid")
                .add(Projections.property("clave").as("clave"))
                .add(Projections.property("description").as("description"))
                .add(Projections.property("quantity").as("quantity"))
                .add(Projections.property("isDefault").as("isDefault"))
                .add(Projections.property("presentationType").as("presentationType"));
        // A presentation qualifies only when it is a non-deleted RECIPE whose joined item is the
        // given UUID, is not deleted, belongs to the current owner, and is an elaborated SUPPLY.
        Criteria criteria = session.createCriteria(Presentation.class)
                .createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
                .createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("item.delete", FALSE))
                .add(Restrictions.eq("delete", FALSE))
                .add(Restrictions.eq("item.owner", getOwner()))
                .add(Restrictions.eq("item.uuid", uuid))
                .add(Restrictions.eq("item.isElaborated", TRUE))
                .add(Restrictions.eq("item.itemType", ItemType.SUPPLY))
                .add(Restrictions.eq("presentationType", PresentationType.RECIPE));
        // At most 50 recipes come back. No order is added, so which 50 are returned is not fixed.
        criteria.setMaxResults(50);
        criteria.setProjection(projections);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(Presentation.class));
        return (List<Presentation>) criteria.list();
    }
    
    @Override
    public Map<String, Object> validateBody(Item body, Enterprise enterprise) {
        Map<String, Object> response = new HashMap<>();

        LOGGER.info("Validatig body of elaborated supply");

        // Validando descripción
        response = StringsUtils.validateVariables(body.getDescription(), FALSE, "description");

        if (!(Boolean) response.get(IS_VALID)) {
            return response;
        }

        // Validando unidad de medida
        if (body.getMeasureUnit() != null && body.getMeasureUnit().getUuid() != null) {
            MeasureUnit measureUnit = this.measureUnitService.get(body.getMeasureUnit().getUuid().toString(), enterprise).orElse(null);

            if (measureUnit == null) {
                response.put(IS_VALID, FALSE);
                response.put(MESSAGE, "No se encontró unidad de medida");
                return response;
            }
            measureUnit = null;
        } else {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "Unidad de medida es requerido");
            return response;
        }

        // Validando categoria
        if (body.getCategory() != null && body.getCategory().getUuid()!= null) {
            ItemCategory category = this.itemCategoryService.get(body.getCategory().getUuid().toString(), enterprise).orElse(null);

            if (category == null) {
                response.put(IS_VALID, FALSE);
                response.put(MESSAGE, "No se encontró categoría");
                return response;
            }
            category = null;
        } else {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "Unidad de medida es requerido");
            return response;
        }

        // Validando recetas
        if (body.getPresentations() != null && body.getPresentations().size() != 0) {
            for (Presentation recipe : body.getPresentations()) {
                // Validando receta y existencia
                if (recipe.getUuid() != null) {
                    Presentation presentation = this.presentationService.getPresentationByUuidAndEnterprise(recipe.getUuid(), enterprise);

                    if (presentation == null) {
                        response.put(IS_VALID, FALSE);
                        response.put(MESSAGE, String.format("No se encontró receta con el id %s", recipe.getUuid().toString()));
                        return response;
                    }
                    presentation = null;
                }
                
                // Validando descripción de receta
                response = StringsUtils.validateVariables(recipe.getDescription(), FALSE, "Descripción de la receta");
                if (!(Boolean) response.get(IS_VALID)) {
                    return response;
                }
                
                // Validando rendimiento
                if (recipe.getQuantity() == null) {
                    response.put(IS_VALID, FALSE);
                    response.put(MESSAGE, "El rendimiento es requerido");
                    return response;
                }
                
                // compareTo ignores scale, so 0.00 counts as zero and fails. BigDecimal.equals
                // would treat 0.00 and 0 as different.
                if (recipe.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                    response.put(IS_VALID, FALSE);
                    response.put(MESSAGE, "El rendimiento debe ser mayor a 1");
                    return response;
                }

                // Validando ingredientes
                if (recipe.getKitComponents() != null && recipe.getKitComponents().size() != 0) {
                    for (Kit supply : recipe.getKitComponents()) {
                        if (supply.getPresentation() != null && supply.getPresentation().getUuid() != null) {
                            Presentation presentation = this.presentationService.getPresentationByUuidAndEnterprise(supply.getPresentation().getUuid(), enterprise);

                            if (presentation == null) {
                                response.put(IS_VALID, FALSE);
                                response.put(MESSAGE, String.format("No se encontró insumo con el id %s", supply.getPresentation().getUuid().toString()));
                                return response;
                            }
                            
                            if(supply.getQuantity() == null) {
                                response.put(IS_VALID, FALSE);
                                // The message names the stored presentation's description, not
                                // anything sent in the body.
                                response.put(MESSAGE, String.format("La cantidad del insumo %s es requerido", presentation.getDescription()));
                                return response;
                            }
                            if(supply.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                                response.put(IS_VALID, FALSE);
                                response.put(MESSAGE, String.format("La cantidad del insumo %s debe ser mayor a 1", presentation.getDescription()));
                                return response;
                            }
                            presentation = null;
                        } else {
                            response.put(IS_VALID, FALSE);
                            response.put(MESSAGE, "El ingrediente es requerido");
                            return response;
                        }
                    }
                } else {
                    response.put(IS_VALID, FALSE);
                    response.put(MESSAGE, "Es requerido al menos un ingrediente");
                    return response;
                }
            }            
            // This is reached only after every recipe and every one of its ingredients has passed.
            response.put(IS_VALID, TRUE);
            return response;
        } else {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "Es requerido al menos una receta");
            return response;
        }
    }

    @Override
    public PagePos<Map<String, Object>> getPaginated(int pageNumber, int pageSize, SearchItemDTO filters, Zone zone, Enterprise enterprise) {
        Session session = entityManager.unwrap(Session.class);

        // The base query holds non-deleted elaborated items. Left joins keep items that have no
        // category, measure unit or zone. The zones join can repeat an item once per zone, which
        // is why the count uses countDistinct and the rows use distinct.
        Criteria criteria = session.createCriteria(Item.class)
                .createAlias("category", "category", JoinType.LEFT_OUTER_JOIN)
                .createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
                .createAlias("zones", "zones", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", false))
                .add(Restrictions.eq("isElaborated", TRUE));

        // An item is kept only if its uuid appears as entityUuid in an ItemsCatalog row for the
        // given enterprise.
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));

        List<String> categoryList = null;
        List<String> providerUUId = null;
        // With providers given, an item is kept only if a ProviderItem links it to one of them. A
        // provider id that is not a valid UUID makes UUID.fromString throw.
        if ((providerUUId = filters.getProviders()) != null && !providerUUId.isEmpty()) {
            List<UUID> uuids = new ArrayList<>();
            providerUUId.forEach(providerUuid -> uuids.add(UUID.fromString(providerUuid)));
            DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class)
                    .createAlias("item", "item")
                    .createAlias("provider", "provider")
                    .setProjection(Projections.property("item.uuid"))
                    .add(Restrictions.in("provider.uuid", uuids));
            criteria.add(Property.forName("uuid").in(dc));
        }

        if ((providerUUId = filters.getProviders()) != null && !providerUUId.isEmpty()) {
            List<UUID> uuids = new ArrayList<>();
            providerUUId.forEach(providerUuid -> uuids.add(UUID.fromString(providerUuid)));
            DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class)
                    .createAlias("item", "item")
                    .createAlias("provider", "provider")
                    .setProjection(Projections.property("item.uuid"))
                    .add(Restrictions.in("provider.uuid", uuids));
            criteria.add(Property.forName("uuid").in(dc));
        }

        // A null description becomes an empty string. An ANYWHERE ilike on an empty string matches
        // any non-null value, so no text filter is effectively applied.
        String description = filters.getDescription() != null ? filters.getDescription() : "";
        Criterion descriptionCrit = Restrictions.ilike("description", description, MatchMode.ANYWHERE);
        Criterion categoryCrit = Restrictions.ilike("category.name", description, MatchMode.ANYWHERE);
        Criterion categoryRest = null;
        // With a category list, the item must be in one of those categories and its description
        // must match the text. Without a list, the text may match either the description or the
        // category name.
        if (filters.getCategoryList() != null && !filters.getCategoryList().isEmpty()) {
            categoryList = filters.getCategoryList();
            List<UUID> categoryListUUID = new ArrayList<>();
            for (String uuidCategoryS : categoryList) {
                UUID uuidCategory = UUID.fromString(uuidCategoryS);
                categoryListUUID.add(uuidCategory);
            }
            if (categoryListUUID != null) {
                categoryRest = Restrictions.in("category.uuid", categoryListUUID);
                criteria.add(categoryRest);
                criteria.add(descriptionCrit);
            }
        } else {
            Criterion completeCriterion = Restrictions.disjunction().add(descriptionCrit).add(categoryCrit);
            criteria.add(completeCriterion);
        }

        // With a zone given, the item must be linked to that zone through zones.zone. Without a
        // zone, no zone filter applies.
        if (zone != null) {
            criteria.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
            criteria.add(Restrictions.eq("zone.uuid", zone.getUuid()));
        }

        // The item must have at least one presentation whose type is in this list. Only SUPPLY is
        // added here, so the subquery is always added.
        List<ItemType> types = new ArrayList<>();
        types.add(ItemType.SUPPLY);

        if (types.size() > 0) {
            DetachedCriteria dc = DetachedCriteria.forClass(Presentation.class)
                    .createAlias("item", "item")
                    .setProjection(Projections.property("item.uuid"))
                    .add(Restrictions.in("presentationType", types));
            criteria.add(Property.forName("uuid").in(dc));
        }

        // Counting distinct uuids keeps the repeated rows from the zones join from inflating the
        // total.
        Long count = (Long) criteria.setProjection(Projections.countDistinct("uuid")).uniqueResult();
        Long numPages;
        // This is ceiling division: 45 items at a page size of 20 give 2 pages with remainder 5,
        // so 3 pages; 40 items give exactly 2. A pageSize of 0 throws ArithmeticException.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }
        // pageNumber is zero-based: page 2 with a size of 20 starts at row 40.
        int initPage = (pageNumber * pageSize);

        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        // These row columns are built now but applied only after the facet queries below have
        // reused the criteria.
        ProjectionList projections = Projections.projectionList()
                .add(Projections.distinct(Projections.property("uuid").as("uuid")))
                .add(Projections.property("description").as("description"))
                .add(Projections.property("satKey").as("satKey"))
                .add(Projections.property("category.name").as("category"))
                .add(Projections.property("measureUnit.name").as("measureUnit"));

        // Facet lists for the caller, keyed "categories" and "measureUnits".
        Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();

        criteria.setProjection(null);
        List<Map<String, Object>> categories = new ArrayList<>();
        // Categories are read from the same filtered criteria before paging is set, so they cover
        // every matching item and not just the current page. Each entry maps "key" to the category
        // uuid and "name" to its name.
        criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("category.uuid").as("key"))).add(Projections.property("category.name").as("name")));
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        categories = criteria.list();
        filtersOut.put("categories", categories);

        criteria.setProjection(null);
        List<Map<String, Object>> measureUnits = new ArrayList<>();
        // Distinct measure unit codes, each returned under the key "name".
        criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("measureUnit.code").as("name"))));
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        measureUnits = criteria.list();
        filtersOut.put("measureUnits", measureUnits);

        criteria.setProjection(null);
        // Page rows come back as one map per item, ordered by description, with the first and max
        // results set from the page.
        criteria.setProjection(projections).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).addOrder(Order.asc("description"));
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);

        PagePos<Map<String, Object>> page = new PagePos<>();
        // When nothing matches, the row query is skipped and an empty list is returned. Totals and
        // facets are still set.
        if (count != 0) {
            List<Map<String, Object>> presentations = criteria.list();
            page.setRequest(presentations);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setFilters(filtersOut);
        page.setTotalItems(count);
        page.setTotalPages(numPages);

        return page;
    }

}
