/*
 * Publishes processed special cancellations as an OData entity per tenant and turns domain records
 * from the builder service into Olingo entities. initEntity names the type and its set and adds a
 * collection navigation to ItemsProcessed entities. getOptionalCollection lists the records
 * matching a query and converts each one through modelAsEntity. getRelatedCollection reads back
 * the id property that modelAsEntity writes, so both must keep using the property name "id".
 */
package io.tellevan.UltimatePOS.odata.odatamodel.entity.impl.specialcancellation;

import io.tellevan.UltimatePOS.odata.odatamodel.entity.EntityOdataModel;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.spec.service.TransSpecCancellationProcessedBuilderService;
import io.tellevan.UltimatePOS.util.DateUtils;
import io.tellevan.UltimatePOS.util.HODataQuery;
import io.tellevan.UltimatePOS.util.odatautil.properties.metadata.SpecialCancellationMetadata;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.server.api.ODataApplicationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpecialCancellationODataImpl extends EntityOdataModel<TransSpecCancellationProcessed, UUID> {

    /**
     * Builder service shared by the listing and navigation methods; Spring sets it through the
     * setter below, so it is null until injection has run.
     */
    private TransSpecCancellationProcessedBuilderService 
                                                builderService;

    // Singleton service injection
    @Autowired
    public void setBuilderService(TransSpecCancellationProcessedBuilderService builderService) {
        this.builderService = builderService;
    }

    /**
     * The tenant serves as the namespace, so each tenant gets its own SpecialCancellation type and
     * SpecialCancellations set.
     */
    @Override
    protected void initEntity(String tenant) {
        setNameSpace(tenant);
        setEntityFqn(new FullQualifiedName(tenant, "SpecialCancellation"));
        setEntityType(SpecialCancellationMetadata.ENTITY_TYPE);
        setEntitySet("SpecialCancellations");
        
        // Navigation
        CsdlNavigationProperty[] related = new CsdlNavigationProperty[] {
                new CsdlNavigationProperty()
                        .setCollection(true)
                        .setName("ItemsProcesseds")
                        .setType(new FullQualifiedName(tenant, "ItemsProcessed"))
                        .setPartner("SpecialCancellation"),
        };
        // Attaches the navigation to the type configured a few lines above, which is why
        // setEntityType has to come first; the partner names the property expected on the
        // ItemsProcessed side.
        getEntityType().setNavigationProperties(Arrays.asList(related));

        // Binding navegation
        getEntitySet().setNavigationPropertyBindings( Arrays.asList(SpecialCancellationMetadata.NAVIGATION_BINDINGS));
    }

    @Override
    public EntityCollection getOptionalCollection(HODataQuery query)
            throws ODataApplicationException {
        final EntityCollection collection = new EntityCollection();
        final List<Entity> list = collection.getEntities();

        // The query is passed whole to the builder service, which does the selecting; an empty
        // result gives an empty collection rather than null.
        for(TransSpecCancellationProcessed cancelation : builderService.getAllSpecCancellationProcessedOptions(query)){
            list.add(modelAsEntity(cancelation));
        }

        return collection;
    }

    @Override
    public Entity modelAsEntity(Object entity)
            throws ODataApplicationException {

        // Any other object, null included, yields null rather than an exception.
        if(!(entity instanceof TransSpecCancellationProcessed))
            return null;
        
        final TransSpecCancellationProcessed operation = (TransSpecCancellationProcessed) entity;
        Entity traslated = new Entity();
        
        // Place and user are flattened to their names, so both must be non-null or this chain
        // throws NullPointerException.
        traslated.addProperty(generateProperty("id", ValueType.PRIMITIVE, operation.getId()))
            .addProperty( generateProperty("place",ValueType.PRIMITIVE, operation.getPlace().getName()))
            .addProperty( generateProperty("user",ValueType.PRIMITIVE, operation.getUser().getName()))
            .addProperty( generateProperty("price", ValueType.PRIMITIVE, operation.getPrice()))
            .addProperty( generateProperty("cost", ValueType.PRIMITIVE, operation.getCost()));
        
            
        
        // Each date is optional: a null date leaves its property out of the entity instead of
        // adding a null value, and a set one is converted with DateUtils.asDate.
        if(operation.getCreatedOn() != null)
            traslated.addProperty( generateProperty("createdOn", ValueType.PRIMITIVE, DateUtils.asDate(operation.getCreatedOn())));
        
        if(operation.getEndDate() != null)
            traslated.addProperty( generateProperty("endDate", ValueType.PRIMITIVE, DateUtils.asDate(operation.getEndDate())));

        if(operation.getInitialDate() != null)
            traslated.addProperty( generateProperty("initialDate", ValueType.PRIMITIVE, DateUtils.asDate(operation.getInitialDate())));


        // The entity URI is derived from the record id through uriGenerator.
        traslated.setId( uriGenerator("id", operation.getId()));
        
        return traslated;
    }

    @Override
    public TransSpecCancellationProcessed entityAsModel(Entity entity)
            throws ODataApplicationException {
        return null;
    }

    @Override
    public List<?> getRelatedCollection(String relatedName,Entity entity) {

        if("ItemsProcessed".equals(relatedName)){
            
            // The id property holds the value modelAsEntity put there and is cast to UUID; any
            // other value type makes this cast throw.
            UUID proceced = (UUID) entity.getProperty("id").getValue();
            return builderService.getRelatedProcessedItem(proceced);

        }

        // Any other navigation name falls back to the base class, which is called with nulls.
        return super.getRelatedCollection(null, null);
    }
}
