/*
 * Keeps a static registry of EntityOdataModel instances and turns the system query options of an
 * Olingo OData request into an EntityCollection built from the matching model. A collection
 * request enters at findEntityOptionsCollection and then runs through optApply, which handles a
 * single groupby. It then goes to optOrderBy or optOrderByGroupCollection, and from there to
 * optSearch or the model's getOptionalCollection, which receive ordering, grouping and search
 * through one shared HODataQuery. The fetched entities then pass in memory through optCount,
 * optFilter, optSkip and optTop, in that order. Models must be registered with addModel or
 * setTypes before any lookup, because findModelByType returns null for an unknown type and most
 * callers use its result directly.
 */
package io.tellevan.UltimatePOS.util.odatautil;

import io.tellevan.UltimatePOS.odata.odatamodel.entity.EntityOdataModel;
import io.tellevan.UltimatePOS.odata.processor.visitor.FilterVisitor;
import io.tellevan.UltimatePOS.odata.processor.visitor.SearchVisitor;
import io.tellevan.UltimatePOS.util.HODataQuery;
import io.tellevan.UltimatePOS.util.PropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.ApplyItem;
import org.apache.olingo.server.api.uri.queryoption.ApplyOption;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SearchOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.SkipOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOptionKind;
import org.apache.olingo.server.api.uri.queryoption.TopOption;
import org.apache.olingo.server.api.uri.queryoption.apply.GroupBy;
import org.apache.olingo.server.api.uri.queryoption.apply.GroupByItem;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;

/**
 * Holds only static state and helpers, so every caller in the process shares the same registry.
 */
public class ManagerODataStorage {
    /**
     * Private so the class is used only through its static members.
     */
    private ManagerODataStorage() {
    }

    /**
     * The mutable registry read by every lookup below; setTypes swaps the whole list and addModel
     * appends to whichever list is current.
     */
    private static List<EntityOdataModel<?, ?>> types = new ArrayList<>();

    /**
     * Returns the same list object held in the field, so changes made to it by the caller also
     * change the registry.
     */
    public static List<EntityOdataModel<?, ?>> getTypes() {
        return types;
    }

    /**
     * Keeps a reference to the caller's list rather than copying it, so later addModel calls
     * append to that same list.
     */
    public static void setTypes(List<EntityOdataModel<?, ?>> types) {
        ManagerODataStorage.types = types;
    }

    /**
     * Linear scan that returns the first option of the given kind, or null when none is present;
     * callers below often call it twice, once to test for the option and once to cast it.
     */
    public static SystemQueryOption hasQueryOption(SystemQueryOptionKind kind, List<SystemQueryOption> options) {
        for (SystemQueryOption systemQueryOption : options) {
            if (systemQueryOption.getKind() == kind) {
                return systemQueryOption;
            }
        }
        return null;
    }

    /**
     * Rejects a model whose entity FQN is already registered and returns false, so the first
     * registration for a name wins; the empty-list branch gives the same result the loop would.
     */
    public static boolean addModel(EntityOdataModel<?, ?> model) {
        if (types.isEmpty()) {
            types.add(model);
            return true;
        }
        for (EntityOdataModel<?, ?> entityOdataModel : types) {
            if (entityOdataModel.getEntityFqn().equals(model.getEntityFqn())) {
                return false;
            }
        }
        types.add(model);
        return true;
    }

    /**
     * A model matches only when both the namespace and the full qualified name equal the Edm
     * type's; with no match it returns null, and callers such as findEntity dereference that null
     * straight away.
     */
    public static EntityOdataModel<?, ?> findModelByType(EdmEntityType entityType) {
        for (EntityOdataModel<?, ?> entityOdataModel : types) {
            if (entityOdataModel.getNameSpace().equals(entityType.getNamespace())
                    && entityOdataModel.getEntityFqn().equals(entityType.getFullQualifiedName())
            ) {
                return entityOdataModel;
            }
        }
        return null;
    }

    /**
     * Only the first URI segment is inspected and later navigation segments are ignored; an empty
     * segment list makes get(0) throw IndexOutOfBoundsException before the 501 check.
     */
    public static EdmEntitySet getEdmEntitySet(UriInfoResource uriInfo) throws ODataApplicationException {
        // To get the Entity Set, we have to interpret all URI segments
        List<UriResource> resourcePaths = uriInfo.getUriResourceParts();
        // For supported URLs, it is always an Entity Set
        if (!(resourcePaths.get(0) instanceof UriResourceEntitySet)) {
            throw new ODataApplicationException("Invalid resource type for first segment.", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
        }
        UriResourceEntitySet uriResource = (UriResourceEntitySet) resourcePaths.get(0);
        return uriResource.getEntitySet();
    }


    /**
     * Loads the model's whole optional collection for a query that carries only the request, then
     * returns the first entity for which entityMatchesAllKeys is true, or null when none matches.
     */
    public static Entity findEntity(EdmEntityType edmEntityType, List<UriParameter> keyParams, ODataRequest request) throws ODataApplicationException {
        HODataQuery query = new HODataQuery();
        query.setRequest(request);
        findTextNotPrefix(keyParams.get(0).getText());
        List<Entity> entityList = findModelByType(edmEntityType).getOptionalCollection(query).getEntities();
        for (final Entity entity : entityList) {
            boolean foundEntity = entityMatchesAllKeys(edmEntityType, entity, keyParams);
            if (foundEntity) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Compares each key by converting the entity's property value to its OData string form and
     * checking it against the key text without quotes, for example key Code='A-10' against a
     * stored value "A-10" gives "A-10" on both sides, and key 5 against 5 gives "5" on both sides.
     */
    public static boolean entityMatchesAllKeys(
            EdmEntityType edmEntityType, Entity entity, List<UriParameter> keyParams)
            throws ODataApplicationException {
        for (UriParameter key : keyParams) {
            String keyName = key.getName();
            String keyText = null;
            // Any non-null key text goes through findTextNotPrefix; an unquoted (numeric) key
            // literal comes back unchanged.
            if (key.getText() instanceof String) {
                keyText = findTextNotPrefix(key.getText());
            } else {
                keyText = key.getText();
            }
            // Edm: we need this info for the comparison below
            EdmProperty edmKeyProperty = (EdmProperty) edmEntityType
                    .getProperty(keyName);
            // The property's facets are passed to valueToString so the value is rendered with the
            // same length, precision and scale rules as the URI literal.
            Boolean isNullable = edmKeyProperty.isNullable();
            Integer maxLength = edmKeyProperty.getMaxLength();
            Integer precision = edmKeyProperty.getPrecision();
            Boolean isUnicode = edmKeyProperty.isUnicode();
            Integer scale = edmKeyProperty.getScale();
            // get the EdmType in order to compare
            EdmType edmType = edmKeyProperty.getType();
            // The cast assumes every key property has a primitive type; a non-primitive key would
            // throw ClassCastException here.
            EdmPrimitiveType edmPrimitiveType = (EdmPrimitiveType) edmType;

            // The entity must carry a property named like the key, otherwise getProperty returns
            // null and this line throws.
            Object valueObject = entity.getProperty(keyName).getValue();
            String valueAsString = null;
            try {
                valueAsString = edmPrimitiveType
                        .valueToString(valueObject, isNullable, maxLength,
                                precision, scale, isUnicode);
            } catch (EdmPrimitiveTypeException e) {
                // A value that cannot be rendered is reported as HTTP 500, not as a non-match.
                throw new ODataApplicationException(
                        "Failed to retrieve String value", 500, Locale.ROOT,
                        HttpStatusCode.fromStatusCode(500).getInfo());
            }

            // A null rendered value never equals a key, so that entity is rejected.
            if (valueAsString == null) {
                return false;
            }

            boolean matches = valueAsString.equals(keyText);
            if (!matches) {
                return false;
            }
        }

        // Reached only when every key matched; an empty key list also gives true.
        return true;
    }

    /*
        Necesario para evitar los putno de los String que osn diferentes para findEntity y entityMatchesAllKeys
        en esta ManagerODataStotage
     */
    private static String findTextNotPrefix(String text) {
        // Returns the text between the first and the second single quote, so "'A-10'" gives
        // "A-10". Characters after the second quote are dropped. With fewer than two quotes, fin
        // stays -1 and the text is returned unchanged.
        int ini = -1;
        int fin = -1;
        for (int i = 0; i < text.length(); i++) {
            if (ini == -1 || fin == -1) {
                if ((text.charAt(i) == '\'')) {
                    if (ini == -1) {
                        ini = i;
                    } else {
                        fin = i;
                    }
                }
            } else {
                // Both quote positions are known, so the remaining characters need not be scanned.
                break;
            }
        }
        return (fin == -1) ? text : text.substring((ini + 1), fin);
    }

    /**
     * Resolves the entity set a navigation property is bound to from the start set's navigation
     * bindings; a missing binding, or one whose target is not an entity set, is rejected with 501.
     */
    public static EdmEntitySet getNavigationTargetEntitySet(
            EdmEntitySet startEdmEntitySet, EdmNavigationProperty edmNavigationProperty)
            throws ODataApplicationException {
        EdmEntitySet navigationTargetEntitySet = null;
        String navPropName = edmNavigationProperty.getName();
        EdmBindingTarget edmBindingTarget = startEdmEntitySet.getRelatedBindingTarget(navPropName);
        if (edmBindingTarget == null) {
            throw new ODataApplicationException("Not supported.", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
        }
        if (edmBindingTarget instanceof EdmEntitySet) {
            navigationTargetEntitySet = (EdmEntitySet) edmBindingTarget;
        } else {
            throw new ODataApplicationException("Not supported.", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
        }
        return navigationTargetEntitySet;
    }

    /**
     * Returns the model's full collection with no query options applied, or an empty collection
     * when no model matches the set.
     */
    public static EntityCollection findEntityCollection(EdmEntitySet edmEntitySet) throws ODataApplicationException {
        return findModelBySet(edmEntitySet);
    }

    /**
     * Entry point for a collection read with options; the model is chosen by the set's entity
     * type, and optApply builds the per-request HODataQuery.
     */
    public static EntityCollection findEntityOptionsCollection(List<SystemQueryOption> options, EdmEntitySet edmEntitySet, ODataRequest request) throws ODataApplicationException {
        EntityOdataModel<?, ?> model = findModelByType(edmEntitySet.getEntityType());
        return optApply(options, model, request);
    }

    /**
     * Sets the count to the fetched size, lets the filter replace it with the number of matches,
     * then pages with skip and top, so the count reports the filtered total before paging: 10
     * fetched, 4 kept by $filter, $skip=1 and $top=2 give 2 entities with count 4.
     */
    private static EntityCollection optCount(List<SystemQueryOption> options, EntityCollection collection) throws ODataApplicationException {
        collection.setCount(collection.getEntities().size());
        if (hasQueryOption(SystemQueryOptionKind.FILTER, options) != null) {
            collection = optFilter((FilterOption) hasQueryOption(SystemQueryOptionKind.FILTER, options), collection);
        }
        return optSkip(collection, options);
    }

    /**
     * Ordering is not done here; it is placed in the query for the model to apply, and search,
     * when present, runs on the same query so both reach the model in one fetch.
     */
    public static EntityCollection optOrderBy(List<SystemQueryOption> options, EntityOdataModel<?, ?> model, HODataQuery query) throws ODataApplicationException {
        // Without $orderby the collection comes from a search when $search is present, and from a
        // plain fetch otherwise.
        SystemQueryOption option = hasQueryOption(SystemQueryOptionKind.ORDERBY, options);
        if (option == null) {
            if (hasQueryOption(SystemQueryOptionKind.SEARCH, options) != null) {
                EntityCollection collection = optSearch((SearchOption) hasQueryOption(SystemQueryOptionKind.SEARCH, options), query, model);
                return optCount(options, collection);
            }
            return optCount(options, model.getOptionalCollection(query));
        } else if (option instanceof OrderByOption) {
            OrderByOption orderByOption = (OrderByOption) option;
            // Only orderby items that name a primitive property survive getOrderbyList; other
            // expressions are dropped without error.
            List<PropertyOrder> list = getOrderbyList(orderByOption);
            if (!list.isEmpty()) {
                query.setOrderQuery(list);
                if (hasQueryOption(SystemQueryOptionKind.SEARCH, options) != null) {
                    EntityCollection collection = optSearch((SearchOption) hasQueryOption(SystemQueryOptionKind.SEARCH, options), query, model);
                    return optCount(options, collection);
                }
                return optCount(options, model.getOptionalCollection(query));
            } else if (hasQueryOption(SystemQueryOptionKind.SEARCH, options) != null) {
                EntityCollection collection = optSearch((SearchOption) hasQueryOption(SystemQueryOptionKind.SEARCH, options), query, model);
                return optCount(options, collection);
            }
        }
        // Reached when the orderby list came out empty and there is no $search, or when the option
        // is not an OrderByOption.
        throw new ODataApplicationException("Error in OrderOption query", HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT, HttpStatusCode.INTERNAL_SERVER_ERROR.getInfo());
    }

    /**
     * Skip is checked against the collection's count, which here is the filtered total set by
     * optCount: with count 4, $skip=4 leaves an empty list, while $skip=5 is rejected with 409.
     */
    private static EntityCollection optSkip(EntityCollection collection, List<SystemQueryOption> opts) throws ODataApplicationException {
        SystemQueryOptionKind kind = SystemQueryOptionKind.SKIP;
        SystemQueryOption option = hasQueryOption(kind, opts);
        if (option == null) {
            return optTop(collection, opts);
        } else if (option != null && option instanceof SkipOption) {
            SkipOption skip = (SkipOption) option;
            int skipEntities = skip.getValue();
            if (skipEntities > 0) {
                int countcollection = collection.getCount();
                int totalEntities = collection.getEntities().size();
                if (skipEntities <= countcollection) {
                    List<Entity> allEntities = collection.getEntities();
                    EntityCollection skipCollection = new EntityCollection();
                    List<Entity> skipList = skipCollection.getEntities();
                    // The clamp keeps subList in range if the count ever exceeds the number of
                    // entities in the list.
                    skipEntities = (skipEntities > totalEntities) ? totalEntities : skipEntities;
                    skipList.addAll(allEntities.subList(skipEntities, totalEntities));
                    collection = null;
                    collection = skipCollection;
                    // The count is carried over, so $count keeps reporting the total before
                    // skipping.
                    collection.setCount(countcollection);
                    return optTop(collection, opts);
                } else if (skipEntities > countcollection) {
                    throw new ODataApplicationException("Value $skip=" + skipEntities + " is not valid use $count=true for this option", HttpStatusCode.CONFLICT.getStatusCode(), Locale.ROOT, HttpStatusCode.CONFLICT.getInfo());
                }
            } else if (skipEntities == 0) {
                // A zero skip leaves the collection as it is and passes it on to top.
                return optTop(collection, opts);
            } else if (skipEntities < 0) {
                throw new ODataApplicationException("SKIP value must be greater than 0", HttpStatusCode.CONFLICT.getStatusCode(), Locale.ROOT, HttpStatusCode.CONFLICT.getInfo());
            }
        }
        return null;
    }

    /**
     * Keeps the first n entities and keeps the previous count: with 3 entities, $top=5 is clamped
     * to 3 and $top=0 yields an empty list with the count unchanged.
     */
    private static EntityCollection optTop(EntityCollection collection, List<SystemQueryOption> opts) throws ODataApplicationException {
        SystemQueryOptionKind kind = SystemQueryOptionKind.TOP;
        SystemQueryOption option = hasQueryOption(kind, opts);
        if (option != null && option instanceof TopOption) {
            TopOption top = (TopOption) option;
            int topEntities = top.getValue();
            int countCollection = collection.getCount();
            int totalEntities = collection.getEntities().size();
            if (topEntities >= 0) {
                List<Entity> allenEntities = collection.getEntities();
                EntityCollection topCollection = new EntityCollection();
                List<Entity> topList = topCollection.getEntities();
                topEntities = (topEntities > totalEntities) ? totalEntities : topEntities;
                topList.addAll(allenEntities.subList(0, topEntities));
                collection = null;
                collection = topCollection;
                collection.setCount(countCollection);
                return collection;
            } else if (topEntities < 0) {
                throw new ODataApplicationException("The TOP value must be greater than 0", HttpStatusCode.CONFLICT.getStatusCode(), Locale.ROOT, HttpStatusCode.CONFLICT.getInfo());
            }
        }
        // Without a $top option the collection is returned as it is.
        return collection;
    }

    /**
     * Matches a model by entity container name and entity set name, and fetches with a null query,
     * so no order, group or search is applied; with no match it returns an empty collection rather
     * than an error.
     */
    private static EntityCollection findModelBySet(EdmEntitySet edmEntitySet) throws ODataApplicationException {
        for (EntityOdataModel<?, ?> entityOdataModel : types) {
            if (entityOdataModel.getEntityContainer().getName().equals(edmEntitySet.getEntityContainer().getName()) && entityOdataModel.getEntitySet().getName().equals(edmEntitySet.getName())) {
                return entityOdataModel.getOptionalCollection(null);
            }
        }
        return new EntityCollection();
    }

    /**
     * Accepts only one groupby item; any other apply transformation, more than one item, or an
     * empty item list ends in an exception.
     */
    private static EntityCollection optApply(List<SystemQueryOption> options, EntityOdataModel<?, ?> model, ODataRequest request) throws ODataApplicationException {
        HODataQuery query = new HODataQuery();
        query.setRequest(request);
        SystemQueryOption option = hasQueryOption(SystemQueryOptionKind.APPLY, options);
        if (option == null) {
            return optOrderBy(options, model, query);
        } else if (option instanceof ApplyOption) {
            ApplyOption optApply = (ApplyOption) option;
            List<ApplyItem> applyItems = optApply.getApplyItems();
            if (!applyItems.isEmpty()) {
                if (applyItems.size() == 1) {
                    if (applyItems.get(0) instanceof GroupBy) {
                        GroupBy groupBy = (GroupBy) applyItems.get(0);
                        List<String> propertiesName = producePropertiesName(groupBy);
                        // The model returns the first property name it rejects, or null when all
                        // are valid; a non-null name becomes a 400.
                        String invalidPropertyName = model.isValidPropertyList(propertiesName);
                        if (invalidPropertyName != null) {
                            throw new ODataApplicationException("The property: " + invalidPropertyName + " is not valid for the grouping", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT, String.valueOf(HttpStatusCode.BAD_REQUEST.getStatusCode()));
                        }
                        // The grouping is stored in the query before any branch below, so search
                        // and the plain fetch both see it.
                        query.setGroupQuery(propertiesName);
                        if (hasQueryOption(SystemQueryOptionKind.ORDERBY, options) != null) {
                            // With $orderby present this branch hands off to
                            // optOrderByGroupCollection, and $search is not consulted on this
                            // path.
                            query.setOrderQuery(getOrderbyList((OrderByOption) hasQueryOption(SystemQueryOptionKind.ORDERBY, options)));
                            return optOrderByGroupCollection(query, model, options);
                        } else if (hasQueryOption(SystemQueryOptionKind.SEARCH, options) != null) {
                            EntityCollection collection = optSearch((SearchOption) hasQueryOption(SystemQueryOptionKind.SEARCH, options), query, model);
                            return optCount(options, collection);
                        } else {
                            return optCount(options, model.getOptionalCollection(query));
                        }
                    } else {
                        throw new ODataApplicationException("Only suport '$apply=groupby((\"Properties list\"))' queries", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT, HttpStatusCode.NOT_IMPLEMENTED.getInfo());
                    }
                } else {
                    throw new ODataApplicationException("Only suport '$apply=groupby' query", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT, HttpStatusCode.NOT_IMPLEMENTED.getInfo());
                }
            } else {
                throw new ODataApplicationException("Set $apply option, only implemented 'groupby((\"Properties list\")' query in this version", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT, HttpStatusCode.BAD_REQUEST.getInfo());
            }
        }
        // Reached only when the apply option is not an ApplyOption.
        throw new ODataApplicationException("Error in Apply query", HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT, HttpStatusCode.INTERNAL_SERVER_ERROR.getInfo());
    }

    /**
     * Converts each orderby item into a PropertyOrder when its expression is a Member whose first
     * path segment is a primitive property: $orderby=Name desc gives one entry with property Name
     * and descending true, while other items are skipped.
     */
    private static List<PropertyOrder> getOrderbyList(OrderByOption option) {
        List<PropertyOrder> list = new ArrayList<>();
        for (OrderByItem orderByItem : option.getOrders()) {
            Expression expression = orderByItem.getExpression();
            if (expression instanceof Member) {
                UriInfoResource resourcePath = ((Member) expression).getResourcePath();
                UriResource uriResource = resourcePath.getUriResourceParts().get(0);
                if (uriResource instanceof UriResourcePrimitiveProperty) {
                    EdmProperty edmProperty = ((UriResourcePrimitiveProperty) uriResource).getProperty();
                    PropertyOrder propertyOrder = new PropertyOrder();
                    propertyOrder.setProperty(edmProperty.getName());
                    propertyOrder.setDescending(orderByItem.isDescending());
                    list.add(propertyOrder);
                }
            }
        }
        return list;
    }

    /**
     * Flattens every path segment of every groupby item into a name list, so groupby((Category))
     * gives ["Category"]; any segment that is not a primitive property is rejected with 501.
     */
    private static List<String> producePropertiesName(GroupBy groupBy) throws ODataApplicationException {
        List<String> propertiesName = new ArrayList<>();
        for (GroupByItem item : groupBy.getGroupByItems()) {
            for (UriResource path : item.getPath()) {
                if (path instanceof UriResourcePrimitiveProperty) {
                    propertiesName.add(((UriResourcePrimitiveProperty) path).getProperty().getName());
                } else {
                    throw new ODataApplicationException(" Option '$apply=groupby()' accepts only properties name", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT, HttpStatusCode.NOT_IMPLEMENTED.getInfo());
                }
            }
        }
        return propertiesName;
    }

    /**
     * Requires that the order and group lists were both set on the query beforehand, as optApply
     * does, and that each holds exactly one property with the same name: groupby((Category)) with
     * $orderby=Category desc is accepted, while $orderby=Name gives 400.
     */
    public static EntityCollection optOrderByGroupCollection(HODataQuery query, EntityOdataModel<?, ?> model, List<SystemQueryOption> options) throws ODataApplicationException {
        List<PropertyOrder> orderList = query.getOrderQuery();
        List<String> propertiesName = query.getGroupQuery();
        if (orderList.size() == 1 && propertiesName.size() == 1) {
            if (orderList.get(0).getProperty().equals(propertiesName.get(0))) {
                return optCount(options, model.getOptionalCollection(query));
            } else {
                throw new ODataApplicationException(" The $orderby and $apply=groupby unique parameter need they must be the same", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT, HttpStatusCode.BAD_REQUEST.getInfo());
            }
        } else {
            throw new ODataApplicationException(" The $orderby and $apply=groupby acepted only one parameter", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT, HttpStatusCode.BAD_REQUEST.getInfo());
        }
    }

    /**
     * Evaluates the filter separately for each entity with a new FilterVisitor bound to it; the
     * catch below wraps every exception, including the 400 thrown inside the loop, into a 500
     * whose message includes the original.
     */
    private static EntityCollection optFilter(FilterOption filterOption, EntityCollection collection) throws ODataApplicationException {
        List<Entity> filterEntities = new ArrayList<>();
        try {
            Expression filterExpression = filterOption.getExpression();
            for (Entity entity : collection.getEntities()) {
                FilterVisitor visitor = new FilterVisitor(entity);
                Object visitorObject = filterExpression.accept(visitor);
                if (visitorObject instanceof Boolean) {
                    if (Boolean.TRUE.equals(visitorObject)) {
                        filterEntities.add(entity);
                    }
                } else {
                    throw new ODataApplicationException("A filter expression must evaulate to type Edm.Boolean", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
                }
            }
            // The matches go into a fresh collection whose count is the number of matches; with no
            // matches it holds an empty list and a count of 0.
            collection = new EntityCollection();
            if (!filterEntities.isEmpty() && filterEntities.size() != collection.getEntities().size()) {
                List<Entity> listFilter = collection.getEntities();
                listFilter.addAll(filterEntities);
                collection.setCount(listFilter.size());
            } else {
                collection.setCount(0);
            }
            return collection;
        } catch (Exception e) {
            throw new ODataApplicationException("Exception in filter evaluation" + e, HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
        }
    }


    /**
     * Search is allowed only on models that declare searchable properties; the visitor turns the
     * parsed search expression into the query's search form, and the model performs the fetch
     * along with any order or group already stored in the query.
     */
    private static EntityCollection optSearch(SearchOption searchOption, HODataQuery query, EntityOdataModel<?, ?> model) throws ODataApplicationException {
        if (model.searchables().isEmpty()) {
            throw new ODataApplicationException("Invalid search queries in this entity", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT, String.valueOf(HttpStatusCode.NOT_IMPLEMENTED.getStatusCode()));
        }
        SearchVisitor visitor = new SearchVisitor(searchOption.getSearchExpression());
        query.setSearchQuery(visitor.visit());
        query.setSearchable(model.searchables());
        return model.getOptionalCollection(query);
    }


    /**
     * Returns the select option already cast, or null when the request has none.
     */
    public static SelectOption hasSelectOption(List<SystemQueryOption> opts) {
        SystemQueryOption queryOption = hasQueryOption(SystemQueryOptionKind.SELECT, opts);
        return (queryOption != null && queryOption instanceof SelectOption) ? (SelectOption) queryOption : null;
    }

    /**
     * Asks the requesting model for objects related to the entity under the target type's simple
     * name, converts each one with the target model, and then applies count, filter, skip and top;
     * a null list gives 404, while an empty list gives an empty collection.
     */
    public static EntityCollection relatedCollections(EdmEntitySet requestSet, EdmEntitySet responceSet, Entity entity, List<SystemQueryOption> options) throws ODataApplicationException {
        EntityOdataModel<?, ?> requestModel = findModelByType(requestSet.getEntityType());
        EntityOdataModel<?, ?> responceModel = findModelByType(responceSet.getEntityType());
        List<?> modelList = requestModel.getRelatedCollection(responceSet.getEntityType().getName(), entity);
        if (modelList != null) {
            EntityCollection collection = new EntityCollection();
            List<Entity> list = collection.getEntities();
            for (Object object : modelList) {
                list.add(responceModel.modelAsEntity(object));
            }
            return optCount(options, collection);
        } else {
            throw new ODataApplicationException("No reladed entities", HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ROOT, String.valueOf(HttpStatusCode.NOT_FOUND.getStatusCode()));
        }
    }

}
