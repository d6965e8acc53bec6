/*
 * Publishes the items of processed special cancellations as the ItemsProcessed OData entity per
 * tenant, the target of the navigation declared on SpecialCancellation. getOptionalCollection asks
 * the shared builder service for the items matching a query and converts each record through
 * modelAsEntity, which flattens it into primitive properties. searchables hands out the property
 * names listed in the item metadata.
 */
package io.tellevan.UltimatePOS.odata.odatamodel.entity.impl.specialcancellation;

import io.tellevan.UltimatePOS.odata.odatamodel.entity.EntityOdataModel;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.spec.service.TransSpecCancellationProcessedBuilderService;
import io.tellevan.UltimatePOS.util.HODataQuery;
import io.tellevan.UltimatePOS.util.odatautil.properties.metadata.SpecialCancellationItemMetadata;

import java.util.List;
import java.util.UUID;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.server.api.ODataApplicationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpecialCancellationProcessedItemODataImpl 
        extends EntityOdataModel<TransSpecCancellationProcessedItem, UUID> {

    /**
     * Same builder service type as the cancellation entity uses, injected by Spring through the
     * setter below.
     */
    private TransSpecCancellationProcessedBuilderService 
                                                    transBuilderService;

    // Singleton service injection
    @Autowired
    public void setTransBuilderService(TransSpecCancellationProcessedBuilderService transBuilderService) {
        this.transBuilderService = transBuilderService;
    }

    /**
     * Registers the ItemsProcessed type and the ItemsProcesseds set under the tenant namespace; no
     * navigation properties or bindings are declared from this side.
     */
    @Override
    protected void initEntity(String tenant) {

        setNameSpace(tenant);
        setEntityFqn(new FullQualifiedName(tenant, "ItemsProcessed"));
        setEntitySet("ItemsProcesseds");
        setEntityType(SpecialCancellationItemMetadata.ENTITY_TYPE);
    }

    @Override
    public EntityCollection getOptionalCollection(HODataQuery query)
            throws ODataApplicationException {

        final EntityCollection collection = new EntityCollection();  
        final List<Entity> entities = collection.getEntities();

        // Each item matching the query becomes one entity, in the order the service returns them.
        for(TransSpecCancellationProcessedItem specCancellation : transBuilderService.getAllSpecCancellationProcessedItemOptions(query)){
            entities.add(modelAsEntity(specCancellation));
        }   

        return collection;
    }

    @Override
    public Entity modelAsEntity(Object entity)
            throws ODataApplicationException {

        // Returns null for any other object, null included.
        if(!(entity instanceof TransSpecCancellationProcessedItem))
            return null;

        TransSpecCancellationProcessedItem operation = (TransSpecCancellationProcessedItem) entity;
        Entity traslated = new Entity();
        
        // The linked item is reduced to its UUID, so item must be non-null; the description is
        // copied from the processed record itself, not read from the item.
        traslated.addProperty( generateProperty("id", ValueType.PRIMITIVE, operation.getId()))
            .addProperty( generateProperty("itemQty", ValueType.PRIMITIVE, operation.getItemQty()))
            .addProperty( generateProperty("avgCost", ValueType.PRIMITIVE, operation.getAvgCost()))
            .addProperty( generateProperty("avgPrice", ValueType.PRIMITIVE, operation.getAvgPrice()))
            .addProperty( generateProperty("itemDescription", ValueType.PRIMITIVE, operation.getItemDescription()))
            .addProperty( generateProperty("item", ValueType.PRIMITIVE, operation.getItem().getUuid()));
        
        // Unlike the cancellation entity, a missing id leaves the entity without an id URI instead
        // of passing null to uriGenerator.
        if(operation.getId() != null)
            traslated.setId( uriGenerator("id", operation.getId()));
            
        return traslated;
    }

    @Override
    public TransSpecCancellationProcessedItem entityAsModel(Entity entity)
            throws ODataApplicationException {
        return null;
    }

    /**
     * Returns SpecialCancellationItemMetadata.SEARCHABLES; the cancellation entity keeps the base
     * class version.
     */
    @Override
    public List<String> searchables() {
        return SpecialCancellationItemMetadata.SEARCHABLES;
    }
}
