/*
 * Maps sale list DTOs to and from OData entities for the Sales entity set in one tenant's
 * container. When the base class receives a container, initEntity registers the Sale type, the set
 * and the groupable properties, using the container's name as the namespace. getOptionalCollection
 * loads DTOs from the sale service for a query and converts each one through modelAsEntity.
 * entityAsModel reverses the mapping property by property. Only folio is exposed as searchable.
 */
package io.tellevan.UltimatePOS.odata.odatamodel.entity.impl.sales;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.dto.Operation.SaleListDTO;
import io.tellevan.UltimatePOS.odata.odatamodel.entity.EntityOdataModel;
import io.tellevan.UltimatePOS.service.SaleService;
import io.tellevan.UltimatePOS.util.DateUtils;
import io.tellevan.UltimatePOS.util.HODataQuery;
import io.tellevan.UltimatePOS.util.odatautil.properties.metadata.SaleMetadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link EntityOdataModel} for class {@link SaleListDTO}. This object
 * convert a {@link SaleListDTO} POJO object to {@link Entity} and viceversa. For each property.
 * See at {@link SaleMetadata},
 *
 */
@Component
public class SaleODataImpl extends EntityOdataModel<SaleListDTO, String> {

    /**
     * Used only for info-level logs, when an entity id cannot be built or an incoming property is
     * rejected.
     */
    Logger logger = LoggerFactory.getLogger(SaleODataImpl.class);

    /**
     * Filled through the autowired setter below; getOptionalCollection needs it to load sales.
     */
    private SaleService saleService;

    @Autowired
    public void setSaleService(SaleService saleService) {
        this.saleService = saleService;
    }

    /**
     * The base setEntityContainer calls this after storing the container, passing the container
     * name as the tenant. The fully qualified name must be set before setEntitySet, because
     * setEntitySet gives the new set that type and appends it to the stored container. For a
     * container named t1, the Sales set gets type t1.Sale.
     */
    @Override
    protected void initEntity(String tenant) {

        //Set NameSpace (MultiTenant as name)
        setNameSpace(tenant);
        //Set Fullqualified name of this container
        setEntityFqn(new FullQualifiedName(tenant, "Sale"));
        //Set entity set name and add it to the container
        setEntitySet("Sales");
        //Set EntityType @see {@link CsdEntityType}. * Configurations list if you need some changes.
        setEntityType(SaleMetadata.ENTITY_TYPE);
        //Set custom grouping property List. @see SaleMetadata for any error.
        setValidGroupProperties(SaleMetadata.PROPERTIES_GROUP_LIST);
    }

    /**
     * Anything other than a SaleListDTO yields null. Each DTO value is copied into a primitive
     * property, one property per field.
     */
    @Override
    public Entity modelAsEntity(Object entity) {
        /*
         * *If not similar object return null.
         * //TODO ONLY OPERATION NOT COMBO/CHILD
         */
        if (!(entity instanceof SaleListDTO)) {
            return null;
        }
        SaleListDTO operation = (SaleListDTO) entity;
        //Set Internal Properties

        Entity traslated = new Entity();

        traslated.addProperty(generateProperty("folio", ValueType.PRIMITIVE, operation.getFolio()));
        traslated.addProperty(generateProperty("uuid", ValueType.PRIMITIVE, operation.getUuid()));
        //OPCION AAAGREGAR UNA CLASE COMPLEJA PARA NO TENER Q ESTAR VANLIDNADO ASI
        if (operation.getStatus() != null) {
            // Status is stored as its toString text. A null status still produces a status
            // property with a null value, so the property is always present.
            traslated.addProperty(generateProperty("status", ValueType.PRIMITIVE, operation.getStatus().toString()));
        } else {
            traslated.addProperty(generateProperty("status", ValueType.PRIMITIVE, null));
        }
        //Example for date DateUtil
        if (operation.getCreatedOn() != null) {
            // createdOn is turned into a java.util.Date with DateUtils. Unlike status, it is left
            // out entirely when null.
            traslated.addProperty(generateProperty("createdOn", ValueType.PRIMITIVE, DateUtils.asDate(operation.getCreatedOn())));
        }
        traslated.addProperty(generateProperty("placeName", ValueType.PRIMITIVE, operation.getPlaceName()));
        traslated.addProperty(generateProperty("placeUuid", ValueType.PRIMITIVE, operation.getPlaceUuid()));
        traslated.addProperty(generateProperty("clientName", ValueType.PRIMITIVE, operation.getClientName()));
        traslated.addProperty(generateProperty("clientEmail", ValueType.PRIMITIVE, operation.getClientEmail()));
        traslated.addProperty(generateProperty("clientCode", ValueType.PRIMITIVE, operation.getClientCode()));
        traslated.addProperty(generateProperty("total", ValueType.PRIMITIVE, operation.getTotal()));
        traslated.addProperty(generateProperty("invoiceUuid", ValueType.PRIMITIVE, operation.getInvoiceUuid()));
        traslated.addProperty(generateProperty("invoiceStatus", ValueType.PRIMITIVE, operation.getInvoiceStatus()));
        traslated.addProperty(generateProperty("paymentMethods", ValueType.PRIMITIVE, operation.getPaymentMethods()));

        //Generate ID for this entity.
        try {
            // The id comes from the base uriGenerator. The folio is a String rather than an
            // Integer, so it is quoted: folio A-10 gives folio('A-10'), and a missing folio gives
            // folio('Null').
            if (operation.getFolio() != null) {
                traslated.setId(uriGenerator("folio", operation.getFolio()));
            } else {
                traslated.setId(uriGenerator("folio", "Null"));

            }
        } catch (ODataApplicationException e) {
            // A folio containing characters that are illegal in a URI, such as a space, makes URI
            // construction fail. The error is only logged, and the entity is returned without an
            // id.
            logger.info("Failed generate URI Id in:{}", this.getClass().toString());
        }
        return traslated;
    }

    @Override
    public SaleListDTO entityAsModel(Entity entity) throws ODataApplicationException {
        // A null entity is rejected with 417 Expectation Failed before any DTO is created.
        if (entity == null) {
            throw new ODataApplicationException("Error transform Entity to Sale",
                    HttpStatusCode.EXPECTATION_FAILED.getStatusCode(),
                    Locale.ROOT, String.valueOf(HttpStatusCode.EXPECTATION_FAILED.getStatusCode()));

        }
        //Creació del nuevo objeto
        SaleListDTO sale = new SaleListDTO();
        //Return all properties from object.

        for (Property property : entity.getProperties()) {
            // Each property is matched by name, and its value is cast to the setter's parameter
            // type. A value of another runtime type fails that cast with ClassCastException.
            switch (property.getName()) {
                case "folio":
                    sale.setFolio((String) property.getValue());
                    break;
                case "uuid":
                    sale.setUuid((UUID) property.getValue());
                    break;
                case "createdOn":
                    sale.setCreatedOn(DateUtils.asLocalDateTime((Date) property.getValue()));
                    break;
                case "status":
                    sale.setStatus((OperationStatus) property.getValue());
                    break;
                case "placeName":
                    sale.setPlaceName((String) property.getValue());
                    break;
                case "placeUuid":
                    sale.setPlaceUuid((UUID) property.getValue());
                    break;
                case "clientName":
                    sale.setClientName((String) property.getValue());
                    break;
                case "clientEmail":
                    sale.setClientEmail((String) property.getValue());
                    break;
                case "clientCode":
                    sale.setClientCode((String) property.getValue());
                    break;
                case "clientUuid":
                    sale.setClientUuid((UUID) property.getValue());
                    break;
                case "total":
                    sale.setTotal((BigDecimal) property.getValue());
                    break;
                case "invoiceUuid":
                    sale.setInvoiceUuid((UUID) property.getValue());
                    break;
                case "invoiceStatus":
                    sale.setInvoiceStatus((OperationStatus) property.getValue());
                    break;
                case "paymentMethods":
                    sale.setPaymentMethods((String) property.getValue());
                    break;

                // Any name outside the mapped set aborts the whole conversion with 400 Bad
                // Request. One unknown property therefore rejects the entity even when the others
                // are valid.
                default:
                    logger.info("Bad request property content:\'{}\' in class {})", property.getName(), this.getClass().toString());
                    throw new ODataApplicationException("Bad request property content: (" + property.getName() + ") is not acceptable",
                            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT, String.valueOf(HttpStatusCode.BAD_REQUEST.getStatusCode()));
            }
        }
        //Return the object POJO generate for this entity.
        return sale;
    }

    @Override
    public EntityCollection getOptionalCollection(HODataQuery query) throws ODataApplicationException {
        // A null query is rejected with 500 before the sale service is called.
        if (query == null) {
            throw new ODataApplicationException("Error in query builder",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT,
                    String.valueOf(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode()));
        }
        EntityCollection collection = new EntityCollection();
        // getEntities returns the collection's own list, so adding to it fills the collection that
        // is returned.
        List<Entity> entities = collection.getEntities();
        //Todo. repositorio que me devuelva solo los objetos q necesito por $select.
        //Todo, hacer un builder por DAO Spring.

        for (SaleListDTO saleListDTO : saleService.getAllSaleListDTOOptions(query)) {
            // The sale service decides which sales match the query; each returned DTO is converted
            // through modelAsEntity.
            entities.add(modelAsEntity(saleListDTO));
        }
        return collection;
    }

    @Override
    public List<String> searchables() {
        // Only folio is reported as searchable, replacing the base class's empty list.
        List<String> list = new ArrayList<>();
        list.add("folio");
        return list;
    }

}
