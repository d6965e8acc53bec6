/*
 * Serves items whose type is SUPPLY: single lookup, listing, saving, a paged search with filter
 * facets, request validation, and a search of supply presentations by provider. Single lookups and
 * saves go through ItemRepository. Filtered queries use Hibernate Criteria on a Session unwrapped
 * from the injected EntityManager. Results are scoped to the owner returned by the inherited
 * getOwner(), to the enterprise (through a subquery over ItemsCatalog entity UUIDs), or to both.
 * validateBody checks a request item in a fixed order and stops at the first failure, using the
 * measure unit, category, presentation and provider services to confirm that referenced records
 * exist for the enterprise.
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
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.repository.ItemRepository;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.MeasureUnitService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.ProviderService;
import io.tellevan.UltimatePOS.service.SupplyService;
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
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupplyServiceImpl extends BaseServiceImpl implements SupplyService {

  private static final Logger LOGGER = LoggerFactory.getLogger(SupplyServiceImpl.class.getName());
  /**
   * Key of the result maps from validateBody and StringsUtils.validateVariables; it is read back
   * as a Boolean after each validateVariables call.
   */
  private static final String IS_VALID = "isValid";
  /**
   * Key under which a failed check stores its user-facing message.
   */
  private static final String MESSAGE = "message";
  /**
   * Unwrapped to a Hibernate Session wherever a Criteria query is needed.
   */
  private EntityManager entityManager;
  private ItemRepository itemRepository;
  private ItemCategoryService itemCategoryService;
  private MeasureUnitService measureUnitService;
  private PresentationService presentationService;
  private ProviderService providerService;

  /**
   * Collaborators arrive by setter injection, and the methods below use them without null checks.
   */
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

  @Autowired
  public void setProviderService(ProviderService providerService) {
    this.providerService = providerService;
  }

  /**
   * UUID.fromString throws IllegalArgumentException on a malformed id. An item that exists but is
   * not a SUPPLY is reported as absent, so other item kinds are never returned here.
   */
  @Override
  public Optional<Item> get(String id) {
    Optional<Item> supplyOpt = this.itemRepository.findById(UUID.fromString(id));
    if (supplyOpt.isPresent()) {
      Item supply = supplyOpt.get();
      if (supply.getItemType().equals(ItemType.SUPPLY)) {
        return supplyOpt;
      }
    }
    return Optional.empty();
  }

  @Override
  public Iterable<Item> getAll() {
    // Lists every non-deleted supply of the current owner, with no enterprise, zone or paging
    // restriction.
    User owner = getOwner();
    Session session = entityManager.unwrap(Session.class);
    return session.createCriteria(Item.class)
        .add(Restrictions.eq("owner", owner))
        .add(Restrictions.eq("delete", false))
        .add(Restrictions.eq("itemType", ItemType.SUPPLY))
        .list();
  }

  @Override
  public void delete(String id) {
  }

  @Override
  public Item save(Item item) {
    // A new item gets a random UUID before saving, so the id is known without waiting for the
    // database.
    if (item.getUuid() == null) {
      item.setUuid(UUID.randomUUID());
    }
    // The owner is always replaced by the current user, whatever the caller sent.
    User owner = getOwner();
    item.setOwner(owner);
    return this.itemRepository.save(item);
  }

  /**
   * Builds one Criteria with all filters, counts matches, reuses it for the category and
   * measure-unit facets, and then runs it once more with paging for the rows.
   */
  @Override
  public PagePos<Map<String, Object>> getPaginated(
      SearchItemDTO filters, Zone zone, Enterprise enterprise) {
    Session session = entityManager.unwrap(Session.class);
    // Left outer joins keep items that have no category, measure unit or zone. The zones join can
    // repeat an item once per zone, which is why counting and the row projection use distinct.
    Criteria criteria =
        session
            .createCriteria(Item.class)
            .createAlias("category", "category", JoinType.LEFT_OUTER_JOIN)
            .createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
            .createAlias("zones", "zones", JoinType.LEFT_OUTER_JOIN)
            .add(Restrictions.eq("delete", false))
            .add(Restrictions.eq("itemType", ItemType.SUPPLY));
    List<String> categoryList = null;
    List<String> providerUUId = null;
    // Subquery of the entity UUIDs catalogued for the enterprise; only items listed there can
    // match.
    DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class)
        .add(Restrictions.eq("enterprise", enterprise)).setProjection(Projections.projectionList()
            .add(Projections.property("entityUuid").as("entityUuid")));
    criteria.add(Property.forName("uuid").in(filterEnterprise));
    // The provider list is assigned inside the condition. When it is present, the item must be
    // linked through ProviderItem to at least one of the given providers, and each string must be
    // a valid UUID.
    if ((providerUUId = filters.getProviders()) != null && !providerUUId.isEmpty()) {
      List<UUID> uuids = new ArrayList<>();
      providerUUId.forEach(str -> uuids.add(UUID.fromString(str)));
      DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class)
          .createAlias("item", "item").createAlias("provider", "provider")
          .setProjection(Projections.property("item.uuid")).add(Restrictions.in("provider.uuid", uuids));
      criteria.add(Property.forName("uuid").in(dc));
    }
    // A null description becomes "". With ANYWHERE the pattern is then just wildcards, so every
    // non-null value matches and the text filter has no effect.
    String description = (filters.getDescription() != null) ? filters.getDescription() : "";
    Criterion descriptionCrit = Restrictions.ilike("description", description, MatchMode.ANYWHERE);
    Criterion categoryCrit =
        Restrictions.ilike("category.name", description, MatchMode.ANYWHERE);
    Criterion categoryRest = null;
    // With categories given, the text must match the item description and the category must be in
    // the list. Without them, the text may match either the description or the category name.
    // Example: "har" matches an item named Harina, or any item whose category name contains "har".
    if (filters.getCategoryList() != null && !filters.getCategoryList().isEmpty()) {
      categoryList = filters.getCategoryList();
      List<UUID> categoryListUUID = new ArrayList<>();
      for (String uuidCategoryS : categoryList) {
        UUID uuidCategory = UUID.fromString(uuidCategoryS);
        categoryListUUID.add(uuidCategory);
      }
      if (categoryListUUID != null) {
        categoryRest =
            Restrictions.in("category.uuid", categoryListUUID);
        criteria.add(categoryRest);
        criteria.add(descriptionCrit);
      }
    } else {
      Criterion completeCriterion =
          Restrictions.disjunction().add(descriptionCrit).add(categoryCrit);
      criteria.add(completeCriterion);
    }
    if (zone != null) {
      // The second join reaches the zone entity. Without a zone argument, items from every zone
      // pass.
      criteria.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
      criteria.add(Restrictions.eq("zone.uuid", zone.getUuid()));
    }
    // The count is taken before paging. Page count rounds up: 45 matches with page size 10 give
    // 45/10 + 1 = 5 pages, and 40 give 4. A page size of zero makes the modulo throw
    // ArithmeticException.
    Long count = (Long) criteria.setProjection(Projections.countDistinct("uuid")).uniqueResult();
    int pageSize = filters.getPageSize();
    Long numPages;
    if (count % pageSize == 0) {
      numPages = count / pageSize;
    } else {
      numPages = count / pageSize + 1;
    }
    int pageNumber = filters.getPageNumber();
    // Page numbers are zero-based: page 2 with size 10 starts at result 20.
    int initPage = pageNumber * pageSize;
    criteria.setProjection(null);
    criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    // Row projection is built now but applied only after the facet queries below, because each
    // setProjection call replaces the previous one.
    ProjectionList projections =
        Projections.projectionList()
            .add(Projections.distinct(Projections.property("uuid").as("uuid")))
            .add(Projections.property("description").as("description"))
            .add(Projections.property("satKey").as("satKey"))
            .add(Projections.property("category.name").as("category"))
            .add(Projections.property("measureUnit.name").as("measureUnit"));
    // Facets are collected from the same filtered criteria before first and max results are set,
    // so they cover all matches, not only the current page.
    Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();
    criteria.setProjection(null);
    List<Map<String, Object>> categories = new ArrayList<>();
    criteria.setProjection(
        Projections.projectionList()
            .add(Projections.distinct(Projections.property("category.uuid").as("key")))
            .add(Projections.property("category.name").as("name")));
    // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the projection aliases, here key and
    // name.
    criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
    categories = criteria.list();
    filtersOut.put("categories", categories);
    criteria.setProjection(null);
    List<Map<String, Object>> measureUnits = new ArrayList<>();
    criteria.setProjection(
        Projections.projectionList().add(Projections.property("measureUnit.code").as("name")));
    criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
    measureUnits = criteria.list();
    filtersOut.put("measureUnits", measureUnits);
    criteria.setProjection(null);
    // Final query: one map per item with uuid, description, satKey, category and measureUnit,
    // sorted by description.
    criteria
        .setProjection(projections)
        .setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP)
        .addOrder(Order.asc("description"));
    criteria.setFirstResult(initPage);
    criteria.setMaxResults(pageSize);
    PagePos<Map<String, Object>> page = new PagePos<>();
    // When nothing matched, the row query is skipped and an empty list is returned.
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

  /**
   * Checks run in a fixed order and return at the first failure with isValid false and a message.
   * On success the returned map is the last one produced by StringsUtils.validateVariables.
   */
  @Override
  public Map<String, Object> validateBody(Item body, Enterprise enterprise) {
    Map<String, Object> response = new HashMap<>();
    LOGGER.info("Validatig body of supply");
    // The map from StringsUtils replaces the empty one, and later failures write into that
    // returned map.
    response = StringsUtils.validateVariables(body.getDescription(), false, "description");
    if (!(Boolean) response.get(IS_VALID)) {
      return response;
    }
    if (body.getIsInventoriable() == null) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "El campo es inventariable es requerido");
      return response;
    }
    if (body.getIsElaborated() == null) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "El campo es elaborado es requerido");
      return response;
    }
    response = StringsUtils.validateVariables(body.getSatKey(), false, "Clave del sat");
    if (!(Boolean) response.get(IS_VALID)) {
      return response;
    }
    if (body.getMeasureUnit() == null || body.getMeasureUnit().getUuid() == null) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "Unidad de medida es requerido");
      return response;
    }
    if (body.getProviderItems() == null || body.getProviderItems().isEmpty()) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "Es requerido al menos un provedor");
      return response;
    }
    // The measure unit must exist for this enterprise, not merely carry a UUID.
    MeasureUnit measureUnit =
        measureUnitService.get(body.getMeasureUnit().getUuid().toString(), enterprise).orElse(null);
    if (measureUnit == null) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "No se encontró unidad de medida");
      return response;
    }
    measureUnit = null;
    if (body.getCategory() == null || body.getCategory().getUuid() == null) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "Unidad de medida es requerido");
      return response;
    }
    // The category is resolved the same way, scoped by enterprise.
    ItemCategory category =
        itemCategoryService.get(body.getCategory().getUuid().toString(), enterprise).orElse(null);
    if (category == null) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "No se encontró categoría");
      return response;
    }
    category = null;
    if (body.getPresentations() == null || body.getPresentations().isEmpty()) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "Es requerido al menos la presentación default");
      return response;
    }
    // Every presentation needs a type before the checks below, which call
    // getPresentationType().equals on each one.
    if (body.getPresentations().stream().anyMatch(pres -> pres.getPresentationType() == null)) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "Las presentaciones y/o recetas deben tener un tipo");
      return response;
    }
    // getIsDefault is unboxed, so a presentation with a null flag throws here. If several are
    // marked default, findAny picks one of them.
    Presentation defaultPresentation = body.getPresentations().stream()
        .filter(pres -> pres.getIsDefault()).findAny().orElse(null);
    if (defaultPresentation == null) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "Presentación default es requerido");
      return response;
    }
    // An elaborated item must carry at least one RECIPE presentation.
    if (Boolean.TRUE.equals(body.getIsElaborated()) && body.getPresentations().stream()
        .noneMatch(pres -> pres.getPresentationType().equals(PresentationType.RECIPE))) {
      response.put(IS_VALID, false);
      response.put(MESSAGE, "Es requerido al menos una receta");
      return response;
    }
    // Only the clave of the default presentation is checked here. The loop below skips default
    // SUPPLY presentations, so their description and price are not checked.
    response = StringsUtils.validateVariables(defaultPresentation.getClave(), false, "clave");
    if (!(Boolean) response.get(IS_VALID)) {
      return response;
    }
    // Every presentation is checked, the default included. One that already has a UUID must exist
    // for this enterprise, and all of them need a quantity and a delete flag.
    for (Presentation recipe : body.getPresentations()) {
      if (recipe.getUuid() != null) {
        Presentation presentation =
            presentationService.getPresentationByUuidAndEnterprise(recipe.getUuid(), enterprise);
        if (presentation == null) {
          response.put(IS_VALID, false);
          response.put(MESSAGE,
              String.format("No se encontró receta con el id %s", recipe.getUuid().toString()));
          return response;
        }
        presentation = null;
      }
      if (recipe.getQuantity() == null) {
        response.put(IS_VALID, false);
        response.put(MESSAGE, "El rendimiento es requerido");
        return response;
      }
      // Zero and negative yields are rejected here.
      if (recipe.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
        response.put(IS_VALID, false);
        response.put(MESSAGE, "El rendimiento debe ser mayor a 1");
        return response;
      }
      if (recipe.getDelete() == null) {
        response.put(IS_VALID, false);
        response.put(MESSAGE, "El Campo eliminado es requerido");
        return response;
      }
      // A recipe needs a description and at least one kit component. Each component must point to
      // an existing presentation of the enterprise and have a positive quantity.
      if (recipe.getPresentationType().equals(PresentationType.RECIPE)) {
        response = StringsUtils.validateVariables(recipe.getDescription(), false,
            "La descripción de la receta es requerida");
        if (!(Boolean) response.get(IS_VALID)) {
          return response;
        }
        if (recipe.getKitComponents() == null || recipe.getKitComponents().isEmpty()) {
          response.put(IS_VALID, false);
          response.put(MESSAGE, "Es requerido al menos un ingrediente");
          return response;
        }
        for (Kit supply : recipe.getKitComponents()) {
          if (supply.getPresentation() == null || supply.getPresentation().getUuid() == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El ingrediente es requerido");
            return response;
          }
          // The looked-up presentation supplies the description used in the quantity messages
          // below.
          Presentation presentation = presentationService
              .getPresentationByUuidAndEnterprise(supply.getPresentation().getUuid(), enterprise);
          if (presentation == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE,
                String.format("No se encontró insumo con el id %s",
                    supply.getPresentation().getUuid().toString()));
            return response;
          }
          if (supply.getQuantity() == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE,
                String.format("La cantidad del insumo %s es requerido", presentation.getDescription()));
            return response;
          }
          // Zero and negative ingredient quantities are rejected.
          if (supply.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, String
                .format("La cantidad del insumo %s debe ser mayor a 1", presentation.getDescription()));
            return response;
          }
          presentation = null;
        }
      } else if (recipe.getPresentationType().equals(PresentationType.SUPPLY)
          && !recipe.getIsDefault()) {
        response = StringsUtils.validateVariables(recipe.getDescription(), false,
            "La descripción de la presentación es requerida");
        if (!(Boolean) response.get(IS_VALID)) {
          return response;
        }
        response = StringsUtils.validateVariables(recipe.getClave(), false,
            "La clave de la presentación es requerida");
        if (!(Boolean) response.get(IS_VALID)) {
          return response;
        }
        if (recipe.getUnitPrice() == null) {
          response.put(IS_VALID, false);
          response.put(MESSAGE,
              String.format("El precio unitario de %s es requerido", recipe.getDescription()));
          return response;
        }
        // compareTo returns -1 only for values below zero, so a price of -0.5 is rejected while 0
        // is accepted.
        if (recipe.getUnitPrice().compareTo(BigDecimal.ZERO) <= -1) {
          response.put(IS_VALID, false);
          response.put(MESSAGE, String
              .format("El precio unitario de %s debe ser mayor a 0", recipe.getDescription()));
          return response;
        }
      }
    }
    // Provider items are checked only after all presentations pass. Each one must reference a
    // provider whose UUID exists for the enterprise.
    for (ProviderItem providerItem : body.getProviderItems()) {
      if (providerItem == null || providerItem.getProvider() == null) {
        response.put(IS_VALID, false);
        response.put(MESSAGE, "Es proveedor es requerido");
        return response;
      } else {
        if (providerItem.getProvider().getUuid() == null) {
          response.put(IS_VALID, false);
          response.put(MESSAGE, "Es Id del proveedor es requerido");
          return response;
        } else {
          Provider providerDb =
              providerService.getProviderByIdAndEnterprise(providerItem.getProvider().getUuid(), enterprise);
          if (providerDb == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE,
                String.format("No se encontró el proveedor con el Id: %s ",
                    providerItem.getProvider().getUuid().toString()));
            return response;
          }
        }
      }
    }
    return response;
  }

  /**
   * Returns at most 50 non-default SUPPLY presentations of the owner's non-deleted supply items in
   * the given zone and enterprise, optionally filtered by text. The zone and provider arguments
   * are dereferenced without null checks.
   */
  @Override
  public List<Presentation> getSuppliesByProvider(
    Provider provider,
    Zone zone,
    String param, Enterprise enterprise) {
    Session session = entityManager.unwrap(Session.class);
    // Aliases must match Presentation property names, because AliasToBeanResultTransformer sets
    // them by name. The returned beans carry only these projected fields.
    ProjectionList projections = Projections.projectionList()
        .add(Projections.property("item").as("item")).add(Projections.property("uuid"), "uuid")
        .add(Projections.property("clave").as("clave"))
        .add(Projections.property("description").as("description"))
        .add(Projections.property("measureUnit").as("measureUnit"))
        .add(Projections.property("quantity").as("quantity"))
        .add(Projections.property("isDefault").as("isDefault"))
        .add(Projections.property("presentationType").as("presentationType"));

    // The join chain Presentation → item → zones → zone makes the zone filter below possible. Both
    // the presentation and its item must be undeleted.
    Criteria criteria = session.createCriteria(Presentation.class)
        .createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
        .createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
        .createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN)
        .createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
        .add(Restrictions.eq("isDefault", false))
        .add(Restrictions.eq("presentationType", PresentationType.SUPPLY))
        .add(Restrictions.eq("item.delete", Boolean.FALSE))
        .add(Restrictions.eq("delete", Boolean.FALSE))
        .add(Restrictions.eq("item.owner", getOwner()));
    DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class)
        .add(Restrictions.eq("enterprise", enterprise)).setProjection(Projections.projectionList()
            .add(Projections.property("entityUuid").as("entityUuid")));
    criteria.add(Property.forName("item.uuid").in(filterEnterprise));
    criteria.add(Restrictions.eq("item.itemType", ItemType.SUPPLY));
    // An empty or null search text adds no filter. Otherwise the text may match the presentation
    // clave or the item description, ignoring case.
    if (!StringUtils.isEmpty(param)) {
      Criterion claveCrit = Restrictions.ilike("clave", param, MatchMode.ANYWHERE);
      Criterion descriptionCrit =
          Restrictions.ilike("item.description", param, MatchMode.ANYWHERE);
      Criterion completeCriterion =
          Restrictions.disjunction().add(claveCrit).add(descriptionCrit);
      criteria.add(completeCriterion);
    }
    criteria.add(Restrictions.eq("zone.uuid", zone.getUuid()));
    // Internal providers see every matching supply. For other providers the item must be linked to
    // that provider through ProviderItem and belong to the current owner.
    if (!provider.getIsInternal()) {
      DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class)
          .createAlias("provider", "provider").createAlias("item", "item")
          .createAlias("item.owner", "owner").setProjection(Projections.property("item.uuid"))
          .add(Restrictions.eq("provider.uuid", provider.getUuid()))
          .add(Restrictions.eq("owner.uuid", getOwner().getUuid()));
      criteria.add(Property.forName("item.uuid").in(dc));
    }
    // No order is set, so which 50 rows come back depends on the database.
    criteria.setMaxResults(50);
    criteria.setProjection(projections);
    criteria.setResultTransformer(new AliasToBeanResultTransformer(Presentation.class));
    return criteria.list();
  }
}
