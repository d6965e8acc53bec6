/*
 * Serves operation lines (OperationItem) through the repository and through Hibernate Criteria
 * queries run on a Session unwrapped from the injected EntityManager. The validators walk each
 * incoming item in turn. They check its presentation through PresentationService and its
 * quantities by operation status, then report back in a Map whose keys differ per method
 * ("isValid" with "error" or MESSAGE, or "isSuccess"). getOperationItemForClave resolves the
 * place's zone and a presentation by key. generateOperationItems then expands that presentation
 * into new line objects, adding one extra line per component when it is a kit. getBrothersItems
 * and getChildsItems follow the parentAccountItem link, always restricted to a single operation.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.dto.OperationItemSearchDTO;
import io.tellevan.UltimatePOS.repository.OperationItemRepository;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.ProviderItemService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.user.service.ZoneService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring bean: the collaborators arrive through setter injection and the EntityManager through
 * field injection.
 */
@Service
public class OperationItemServiceImpl extends BaseServiceImpl implements OperationItemService {

    /**
     * These keys are used in the result maps of the validators; validateStampItems puts its
     * outcome under "isSuccess" instead of IS_VALID, so readers of its result must look there.
     */
    private static final String IS_VALID = "isValid";
    private static final String MESSAGE = "message";
    private OperationItemRepository saleItemRepository;
    private ProviderItemService providerItemService;
    private PresentationService presentationService;
    private ZoneService zoneService;

    /**
     * Each Criteria query here unwraps this into a Hibernate Session, so those queries go through
     * the same persistence context as the repository calls.
     */
    @Autowired
    private EntityManager entityManager;

    @Autowired
    public void setSaleItemRepository(OperationItemRepository saleItemRepository) {
        this.saleItemRepository = saleItemRepository;
    }

    @Autowired
    public void setProviderItemService(ProviderItemService providerItemService) {
        this.providerItemService = providerItemService;
    }

    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }

    @Autowired
    public void setZoneService(ZoneService zoneService) {
        this.zoneService = zoneService;
    }

    @Override
    public OperationItem getItem(String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed id; an unknown id
        // returns null here, while get returns an empty Optional.
        return saleItemRepository.findById(UUID.fromString(uuid)).orElse(null);
    }

    @Override
    public OperationItem save(OperationItem saleItem) {
        // A new line gets a random UUID before the repository save, so it has an id at once; a
        // UUID already set is kept and the save then writes over that row.
        if (saleItem.getUuid() == null) {
            saleItem.setUuid(UUID.randomUUID());
        }
        return saleItemRepository.save(saleItem);
    }

    @Override
    public void deleteItem(String uuid) {
        // fromString rejects a malformed id before the repository is reached; delete behaves the
        // same.
        saleItemRepository.deleteById(UUID.fromString(uuid));
    }

    @Override
    public Iterable<OperationItem> getAll() {
        return saleItemRepository.findAll();
    }

    @Override
    @Transactional
    public PagePos<OperationItem> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
        // Pages are zero-based, and the same criteria object serves first as a row count and then
        // as the page query.
        Session session = entityManager.unwrap(Session.class);

        Criteria criteria = session.createCriteria(OperationItem.class);
        // The operation filter is optional; a map value that is not an Operation fails the cast
        // with ClassCastException.
        if ((Operation)filtros.get("operation") != null){
            criteria.add(
                    Restrictions.eq("operation",filtros.get("operation"))
            );
        }

        criteria.add(
                Restrictions.eq("visible",true)
        );
        // The count reuses the criteria after all filters are added, so the totals match the rows
        // that the page query can return.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;
        // Ceiling division: 45 rows with pageSize 10 gives 45 % 10 = 5, so 4 + 1 = 5 pages, while
        // 40 rows gives exactly 4; a pageSize of 0 throws ArithmeticException here.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = count / pageSize + 1;
        }
        // pageNumber 2 with pageSize 10 starts at row 20.
        int initPage=pageNumber*pageSize;
        // setProjection switched the criteria to return projected values; clearing it and
        // restoring ROOT_ENTITY is needed, or list() would return the count instead of
        // OperationItem entities.
        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);
        // Ordering by uuid keeps the order stable, so rows neither repeat nor go missing between
        // pages.
        criteria.addOrder(Order.asc("uuid"));
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);

        PagePos<OperationItem> page = new PagePos<>();

        // When nothing matched, the page query is skipped and an empty list is returned.
        if (count != 0) {
            page.setRequest(criteria.list());
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    @Override
    public Optional<OperationItem> get(String id) {
        return this.saleItemRepository.findById(UUID.fromString(id));
    }

    @Override
    public void delete(String id) { this.saleItemRepository.deleteById(UUID.fromString(id)); }

    @Override
    public OperationItemSearchDTO getOperationItemSearchDTOByOperation(UUID operationUuid, UUID presentationUuid) {

        Session session = entityManager.unwrap(Session.class);

        // The aliases must match OperationItemSearchDTO properties, because
        // AliasToBeanResultTransformer sets fields by alias; quantity is summed over all lines of
        // the operation for this presentation, grouped by presentation uuid, key, unit name and
        // item description.
        ProjectionList pjList = Projections.projectionList()
                .add(Projections.property("presentation.uuid").as("presentationUuid"))
                .add(Projections.property("presentation.clave").as("clave"))
                .add(Projections.property("measureUnit.name").as("measureUnit"))
                .add(Projections.sum("quantity").as("quantity"))
                .add(Projections.property("item.description").as("description"))
                .add(Projections.groupProperty("presentation.uuid"))
                .add(Projections.groupProperty("measureUnit.name"))
                .add(Projections.groupProperty("item.description"))
                .add(Projections.groupProperty("presentation.clave"));


        // The left outer joins keep lines whose presentation has no measure unit or whose item has
        // no category; category is joined but not projected.
        Criteria criteria = session.createCriteria(OperationItem.class)
                .createAlias("presentation", "presentation", JoinType.LEFT_OUTER_JOIN)
                .createAlias("presentation.item", "item", JoinType.LEFT_OUTER_JOIN)
                .createAlias("item.category", "category", JoinType.LEFT_OUTER_JOIN)
                .createAlias("presentation.measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("operation.uuid", operationUuid))
                .add(Restrictions.eq("presentation.uuid", presentationUuid))
                .setProjection(pjList)
                .setResultTransformer(new AliasToBeanResultTransformer(OperationItemSearchDTO.class));

        // uniqueResult returns null when the operation has no line for the presentation, and it
        // throws if the grouping yields more than one row.
        OperationItemSearchDTO operationItem = (OperationItemSearchDTO) criteria.uniqueResult();

        return operationItem;
    }

    @Override
    public Map<String, Object> validateItems(List<OperationItem> items, OperationStatus status, Enterprise enterprise) {
        Map<String, Object> response = new HashMap<>();
        Boolean isValid = true;
        // Checks stop at the first failing item and return its text under "error"; status must be
        // non-null, because status.equals is called on it inside the loop.
        if (items == null || items.isEmpty()) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put("error", "La orden debe tener al menos un artículo");
            return response;
        }

        for (OperationItem opItem : items) {
            if (opItem.getPresentation() == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put("error", "La presentación es requerida");
                return response;
            }

            if( opItem.getPresentation().getUuid() == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put("error", "El Id de la presentación es requerida");
                return response;
            }

            // validateVariables returns its own map holding IS_VALID and MESSAGE; only its message
            // is copied here, under "error".
            Map<String, Object> validateVariable = StringsUtils.validateVariables(opItem.getPresentation().getUuid().toString(), true, "Presentación");
            if(!(Boolean) validateVariable.get(IS_VALID)) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put("error", (String) validateVariable.get(MESSAGE));
                return response;
            }

            // The presentation is looked up together with the enterprise; a null result rejects
            // the item and names the id in the message.
            Presentation _presentation = presentationService.getPresentationByUuidAndEnterprise(opItem.getPresentation().getUuid(), enterprise);
            if (_presentation == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put("error", String.format("No se encontró presentación con el Id %s",opItem.getPresentation().getUuid().toString()));
                return response;
            }

            // On creation the ordered quantity must be strictly positive: 0 is rejected and 0.5
            // passes.
            if(status.equals(OperationStatus.CREATE)){
                if (opItem.getQuantity() == null) {
                    response.put(IS_VALID, false);
                    response.put("error", "La cantidad es requerida");
                    return response;
                }
                else if (opItem.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                    response.put(IS_VALID, false);
                    response.put("error", String.format("La cantidad de %s debe ser mayor a cero.",_presentation.getItem().getDescription()));
                    return response;
                }
            } else if(status.equals(OperationStatus.SENT)){
                if (opItem.getQuantityReceived() == null) {
                    response.put(IS_VALID, false);
                    response.put("error", "La cantidad recibida es requerida");
                    return response;
                }
                else if (opItem.getQuantityReceived().compareTo(BigDecimal.ZERO) < 0) {
                    response.put(IS_VALID, false);
                    response.put("error", String.format("La cantidad de %s debe ser mayor o igual a cero",_presentation.getItem().getDescription()));
                    return response;
                }
            } else if (status.equals(OperationStatus.IN_TRANSIT)) {
                if (opItem.getUuid() == null) {
                    response.put(IS_VALID, false);
                    response.put("error", "El identificador de los detalles es requerido");
                    return response;
                }
                OperationItem item = get(opItem.getUuid().toString()).orElse(null);
                if (item == null) {
                    response.put(IS_VALID, false);
                    response.put("error", "El detalle de la operacion no se encuentra en base de datos. "+opItem.getUuid().toString());
                    return response;
                }
                if (opItem.getQuantityReceived() == null) {
                    response.put(IS_VALID, false);
                    response.put("error", "La cantidad recibida es requerida");
                    return response;
                }
                else if (opItem.getQuantityReceived().compareTo(BigDecimal.ZERO) < 0) {
                    response.put(IS_VALID, false);
                    response.put("error", String.format("La cantidad de %s debe ser mayor o igual a cero",_presentation.getItem().getDescription()));
                    return response;
                }
                else if (opItem.getQuantityReceived().compareTo(item.getSentQuantity()) > 0) {
                    response.put(IS_VALID, false);
                    response.put("error", String.format("La cantidad de %s debe ser menor o igual a %s",_presentation.getItem().getDescription(),item.getSentQuantity().toString()));
                    return response;
                }
            }
        }
        // This is reached only when every item passed; statuses other than the three above get
        // only the presentation checks.
        response.put(IS_VALID, isValid);
        return response;
    }
    @Override
    public Map<String, Object> validateCost(List<OperationItem> items) {
        // Unlike validateItems, this checks every item and collects each failure in "messages"
        // instead of stopping at the first one.
        Map<String, Object> response = new HashMap<>();
        List<String> messages = new ArrayList<>();
        boolean isValid = true;
        Presentation _presentation;
        for (OperationItem opItem : items) {
            BigDecimal quantity = opItem.getQuantityReceived();
            BigDecimal itemPrice = opItem.getItemPrice();
            // Only received lines need a cost: received 3 with a price of 0 or null is flagged,
            // while received 0 or null is skipped whatever the price; items must be non-null.
            if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0 && (itemPrice == null || itemPrice.compareTo(BigDecimal.ZERO) <= 0)) {
                // The presentation is loaded only to name the item in the message.
                _presentation = presentationService.get(opItem.getPresentation().getUuid().toString()).orElse(null);
                messages.add(String.format("El costo de %s debe ser mayor a cero.",_presentation.getItem().getDescription()));
                isValid = false;
            }
        }

        // The summary under "error" and the message list are added only when at least one item
        // failed; IS_VALID is written in both cases.
        if (!isValid) {
            response.put(IS_VALID, isValid);
            response.put("error", "Error: Los costos de los artículos con cantidad mayor a 0 deben ser mayor a 0.");
            response.put("messages",messages);
        }
        response.put(IS_VALID, isValid);
        return response;
    }

    @Override
    @Transactional
    public List<OperationItem> getItemsOperation(UUID operationUuid) {

        Session session = entityManager.unwrap(Session.class);

        // This returns every line of the operation, hidden (visible false) ones included, in no
        // set order.
        Criteria criteria = session.createCriteria(OperationItem.class);
        criteria.add(
                Restrictions.eq("operation.uuid",operationUuid)
        );

        List<OperationItem> operationItem = criteria.list();

        return operationItem;
    }

    @Override
    public Map<String, Object> validateItemsByProvider(List<OperationItem> items, Provider provider) {

        Map<String, Object> response = new HashMap<>();
        Presentation _presentation;
        for (OperationItem opItem : items) {
            // Only a provider whose getIsInternal is exactly Boolean.FALSE is checked; a null flag
            // is handled like an internal one, and all items pass.
            if (Boolean.FALSE.equals(provider.getIsInternal())) {
                _presentation = presentationService.get(opItem.getPresentation().getUuid().toString()).orElse(null);
                Item item = _presentation.getItem();
                // Each item must have a ProviderItem linking it to this provider; the first item
                // without one ends the check, with its text under MESSAGE rather than "error".
                ProviderItem providerItem = providerItemService.getByProviderAndItem(provider, item);
                if (providerItem == null) {
                    response.put(IS_VALID, Boolean.FALSE);
                    response.put(MESSAGE, String.format("El artículo %s no pertenece al proveedor %s",item.getDescription(),provider.getName()));
                    return response;
                }
            }
        }

        response.put(IS_VALID, Boolean.TRUE);
        return response;
    }

    @Override
    public List<OperationItem> getOperationItemForClave(String clave, BigDecimal quantity, Place place) {
        // This returns null, not an empty list, when the place has no zone or when no presentation
        // matches the key for that zone and the place's enterprise.
        Zone zone = zoneService.getZoneForPlace(place);
        if (zone == null) {
            return null;
        }
        Presentation presentation = presentationService.getByClaveAndZone(clave, zone, place.getEnterprise());
        if (presentation == null) {
            return null;
        }
        List<OperationItem> operationItems = generateOperationItems(presentation, quantity, place);
        return operationItems;
    }

    @Override
    public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {

        return null;
    }

    /**
     * Builds one new OperationItem from a presentation and wraps it in a list so callers can
     * addAll; price and visible are set only when given, so null keeps the entity's own defaults.
     */
    private List<OperationItem> getOperationItem(Presentation presentation, BigDecimal quantity, WaySaleItem waySale, Boolean price, Boolean visible, Place place) {
        OperationItem saleItem = new OperationItem();
        if (price != null) {
            saleItem.setPrice(price);
        }
        if (visible != null) {
            saleItem.setVisible(visible);
        }
        saleItem.setQuantity(quantity);
        saleItem.setPresentation(presentation);
        saleItem.setDescription(presentation.getItem().getDescription());
        // Without a measure unit, the unit falls back to "PZ".
        if (presentation.getMeasureUnit()!=null){
            saleItem.setUnit(presentation.getMeasureUnit().getCode());
        }else {
            saleItem.setUnit("PZ");
        }

        saleItem.setWaySale(waySale);
        // The unit price comes from the presentation; calculateTaxes runs before calculateTotal,
        // so the total is read into amount only after the tax step has run on the item.
        saleItem.setUnitPrice(presentation.getUnitPrice());
        saleItem.calculateTaxes();
        saleItem.setAmount(saleItem.calculateTotal());
        List<OperationItem> items = new ArrayList<>();
        items.add(saleItem);
        return items;
    }

    /**
     * Expands a presentation into lines by its type; any type other than the three handled yields
     * an empty list.
     */
    private List<OperationItem> generateOperationItems(Presentation presentation, BigDecimal quantity, Place place) {
        List<OperationItem> operationItems = new ArrayList<>();
        if (presentation.getPresentationType() == PresentationType.PRESENTATION) {
            operationItems.addAll(getOperationItem(presentation, quantity, WaySaleItem.UNIT, true, true, place));
        } else if (presentation.getPresentationType() == PresentationType.KIT) {
            // A kit adds its own UNIT line, then one KIT line per component, each carrying that
            // component's price and visibility flags.
            operationItems.addAll(getOperationItem(presentation, quantity, WaySaleItem.UNIT, true, true, place));
            presentation.getKitComponents().forEach(kitComponent -> {
                // Component quantity is the per-kit quantity times the kits sold, fixed to 6
                // decimals with HALF_EVEN rounding: 0.5 per kit with 3 kits gives 1.500000.
                BigDecimal componentQuantity = kitComponent.getQuantity().multiply(quantity).setScale(6, RoundingMode.HALF_EVEN);
                operationItems.addAll(getOperationItem(kitComponent.getPresentation(), componentQuantity, WaySaleItem.KIT, kitComponent.getPrice(), kitComponent.getVisible(), place));
            });
        } else if (presentation.getPresentationType() == PresentationType.SUPPLY) {
            operationItems.addAll(getOperationItem(presentation, quantity, WaySaleItem.SUPPLY, true, true, place));
        }
        return operationItems;
    }

    @Override
    public OperationItem getByOperationAndPresentation(Operation operation, Presentation presentation) {
        // This delegates directly to the repository query of the same name.
        return this.saleItemRepository.getByOperationAndPresentation(operation, presentation);
    }
    @Override
    @Transactional
    public void setIgnorable(OperationItem items) {
        // Only the argument's uuid is used: the row is reloaded and flagged ignorable, and an
        // unknown uuid changes nothing.
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(OperationItem.class);
        criteria.add(
                Restrictions.eq("uuid",items.getUuid())
        );
        OperationItem operationItem = (OperationItem) criteria.uniqueResult();
        if (operationItem != null) {
            operationItem.setIgnorable(true);
            saleItemRepository.save(operationItem);
        }
    }
    @Override
    public OperationItem saveObjectFromMessage(OperationItem entity) {
        // Saves the entity as given; unlike save, it assigns no UUID when one is missing.
        return saleItemRepository.save(entity);
    }

    @Override
    @Transactional
    public List<OperationItem> getBrothersItems(OperationItem item) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(OperationItem.class);

        // The inner join on parentAccountItem means an item without a parent is not found, so the
        // method returns null both for an unknown uuid and for a top-level item.
        criteria.createAlias("parentAccountItem", "parentAccountItem", JoinType.INNER_JOIN);
        criteria.add(
                Restrictions.eq("uuid", item.getUuid())
        );
        OperationItem opitem = (OperationItem) criteria.uniqueResult();
        if (opitem == null) {
            return null;
        }
            // The parent item first, then every item sharing that parent in the same operation
            List<OperationItem> brothersItems = new ArrayList<>();
            brothersItems.add(opitem.getParentAccountItem());

            // The sibling query also matches the given item itself: for a parent P with children A
            // and B, asking for A yields [P, A, B], with A and B in no set order.
            Criteria criteriaB = session.createCriteria(OperationItem.class);
            criteriaB.createAlias("parentAccountItem", "parentAccountItem", JoinType.INNER_JOIN);
            criteriaB.add(
                    Restrictions.eq("parentAccountItem.uuid", opitem.getParentAccountItem().getUuid())
            );
            criteriaB.add(
                    Restrictions.eq("operation", opitem.getOperation())
            );

            brothersItems.addAll(criteriaB.list());

            return brothersItems;
    }

    @Override
    @Transactional
    public List<OperationItem> getChildsItems(OperationItem item) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(OperationItem.class);
        // This returns direct children only, meaning lines whose parent is this item within the
        // same operation; their own children are not included.
        criteria.createAlias("parentAccountItem", "parentAccountItem", JoinType.INNER_JOIN);
        criteria.add(
                Restrictions.eq("parentAccountItem.uuid", item.getUuid())
        );

        criteria.add(
                Restrictions.eq("operation", item.getOperation())
        );
        return criteria.list();
    }

    @Override
    public Map<String, Object> validateSupplies(List<OperationItem> items, OperationStatus status, Enterprise enterprise) {
        // Runs the same checks as validateItems plus a SUPPLY type rule, but puts messages under
        // MESSAGE and has quantity rules only for CREATE and SENT.
        Map<String, Object> response = new HashMap<>();

        if (items == null || items.isEmpty()) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La orden debe tener al menos un artículo");
            return response;
        }

        for (OperationItem opItem : items) {
            if (opItem.getPresentation() == null) {
                response.put(IS_VALID, false);
                response.put(MESSAGE, "La presentación es requerida");
                return response;
            }

            if( opItem.getPresentation().getUuid() == null) {
                response.put(IS_VALID, false);
                response.put(MESSAGE, "El Id de la presentación es requerida");
                return response;
            }

            // response is replaced by the map from validateVariables, so an invalid id returns
            // that map unchanged, and later puts, including the final IS_VALID, go into it.
            response = StringsUtils.validateVariables(opItem.getPresentation().getUuid().toString(), true, "Presentación");
            if(!(Boolean) response.get(IS_VALID)) {
                return response;
            }

            Presentation presentation = presentationService.getPresentationByUuidAndEnterprise(opItem.getPresentation().getUuid(), enterprise);
            if (presentation == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, String.format("No se encontró presentación con el Id %s",opItem.getPresentation().getUuid().toString()));
                return response;
            }

            // Any presentation that is not a SUPPLY, such as a KIT, fails here.
            if (!presentation.getPresentationType().equals(PresentationType.SUPPLY)) {
                response.put(IS_VALID, false);
                response.put(MESSAGE, "La presentación no es de un insumo");
                return response;
            }

            if(status.equals(OperationStatus.CREATE)){
                if (opItem.getQuantity() == null) {
                    response.put(IS_VALID, false);
                    response.put(MESSAGE, "La cantidad es requerida");
                    return response;
                }
                else if (opItem.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                    response.put(IS_VALID, false);
                    response.put(MESSAGE, String.format("La cantidad de %s debe ser mayor a cero.",presentation.getItem().getDescription()));
                    return response;
                }
            } else if(status.equals(OperationStatus.SENT)){
                if (opItem.getQuantityReceived() == null) {
                    response.put(IS_VALID, false);
                    response.put(MESSAGE, "La cantidad recibida es requerida");
                    return response;
                }
                else if (opItem.getQuantityReceived().compareTo(BigDecimal.ZERO) < 0) {
                    response.put(IS_VALID, false);
                    response.put(MESSAGE, String.format("La cantidad de %s debe ser mayor o igual a cero",presentation.getItem().getDescription()));
                    return response;
                }
            }
        }
        response.put(IS_VALID, true);
        return response;
    }

    @Override
    public OperationItem getByUuidAndOperation(UUID uuid, Operation operation) {
        return this.saleItemRepository.getByUuidAndOperation(uuid,operation);
    }

    @Override
    public Map<String, Object> validateStampItems(List<OperationItem> items, Enterprise enterprise) {
        Map<String, Object> response = new HashMap<>();
        Boolean isValid = true;
        // The outcome is reported under "isSuccess" instead of IS_VALID, still stopping at the
        // first failing item.
        if (items == null || items.isEmpty()) {
            response.put("isSuccess", Boolean.FALSE);
            response.put(MESSAGE, "La orden debe tener al menos un artículo");
            return response;
        }
        for (OperationItem opItem : items) {
            if (opItem.getPresentation() == null || opItem.getPresentation().getUuid() == null) {

                response.put("isSuccess", Boolean.FALSE);
                response.put(MESSAGE, "La presentación es requerida");
                return response;
            }

            Presentation presentation = presentationService.getPresentationByUuidAndEnterprise(opItem.getPresentation().getUuid(), enterprise);
            if (presentation == null) {
                response.put("isSuccess", Boolean.FALSE);
                response.put(MESSAGE, String.format("No se encontró presentación con el Id %s",opItem.getPresentation().getUuid().toString()));
                return response;
            }

            // Each product needs a non-empty getSatKey, and its measure unit a non-empty
            // getSatCode; both messages name the line's own description, not the presentation's.
            if (presentation.getItem().getSatKey()==null || presentation.getItem().getSatKey().isEmpty()) {
                response.put("isSuccess", Boolean.FALSE);
                response.put(MESSAGE, String.format("El producto %s no tiene clave de producto del SAT",opItem.getDescription()));
                return response;
            }

            if(presentation.getItem().getMeasureUnit()==null ||
                    presentation.getItem().getMeasureUnit().getSatCode()==null ||
                    presentation.getItem().getMeasureUnit().getSatCode().isEmpty()) {
                response.put("isSuccess", Boolean.FALSE);
                response.put(MESSAGE, String.format("La unidad de medida del producto %s no tiene clave del SAT",opItem.getDescription()));
                return response;
            }
        }
        response.put("isSuccess", isValid);
        return response;
    }
}
