/*
 * Converts stock batches, including Batch subclasses, to and from string-keyed maps for messaging,
 * and saves the ones received through BatchService. intermediateMessage records the runtime class
 * name under "type" and reduces the warehouse to an id. deserializeMessage reads "type" back,
 * instantiates that same class by reflection, fills its fields and resolves the warehouse through
 * WarehouseService. The serializer keeps the last serialized batch in an instance field that every
 * caller of this component shares, so getTypeName reflects whichever intermediateMessage call came
 * last.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchStatus;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BatchSerializer extends BaseSerializer<Batch> implements DomainObjectSerializer<Batch> {

    /**
     * Passed to softHydrateObject to resolve the "warehouse" id during deserialization.
     */
    private WarehouseService warehouseService;
    private BatchService batchService;
    /**
     * Last batch given to intermediateMessage. It is null until the first call, so getTypeName
     * throws NullPointerException before then.
     */
    private Batch batch;

    @Autowired
    public void setWarehouseService(WarehouseService warehouseService) {
        this.warehouseService = warehouseService;
    }

    @Autowired
    public void setBatchService(BatchService batchService) {
        this.batchService = batchService;
    }

    @Override
    public Batch deserializeMessage(Map<String, Object> deserializedMessage) {
        // Builds the instance from the class name in "type" before setting any field, so a
        // subclass written by intermediateMessage comes back as that subclass and not as a plain
        // Batch.
        Batch batch = createInstanceObject((String) deserializedMessage.get("type"));
        batch.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        batch.setItem((String) deserializedMessage.get("item"));
        batch.setItemDescription((String) deserializedMessage.get("itemDescription"));

        batch.setWarehouse((Warehouse) softHydrateObject("warehouse", warehouseService, deserializedMessage, Warehouse.class));
        batch.setPlaceDescription((String) deserializedMessage.get("placeDescription"));
        batch.setBatchNumber((String) deserializedMessage.get("batchNumber"));
        batch.setBatchSize(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("batchSize")));
        batch.setSaledItems(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("saledItems")));
        batch.setWastedItems(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("wastedItems")));
        batch.setPurchasePrice(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("purchasePrice")));
        batch.setTaxrateIeps(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("taxrateIeps")));
        batch.setTaxrateIva(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("taxrateIva")));
        batch.setReceptionDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("receptionDate")));
        batch.setRequestedDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("requestedDate")));
        batch.setExpirationDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("expirationDate")));
        // intermediateMessage writes "audit" as the map from getMapRepresentation, and only when
        // the entity has one; getAuditObject rebuilds it here from the message.
        batch.setAudit(getAuditObject(deserializedMessage));
        // status must hold a valid BatchStatus name; valueOf throws on null or unknown text.
        batch.setStatus(BatchStatus.valueOf((String) deserializedMessage.get("status")));
        batch.setApartedItems(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("apartedItems")));
        // The four cost fields are optional on both sides. Each is written only when non-null and
        // read only when non-null, so an absent key leaves the new instance's default.
        if (Objects.nonNull(deserializedMessage.get("unitCostTaxed")))
            batch.setUnitCostTaxed(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("unitCostTaxed")));
        if (Objects.nonNull(deserializedMessage.get("unitCostNoTaxed")))
            batch.setUnitCostNoTaxed(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("unitCostNoTaxed")));
        if (Objects.nonNull(deserializedMessage.get("purchasePriceNoTaxed")))
            batch.setPurchasePriceNoTaxed(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("purchasePriceNoTaxed")));
        if (Objects.nonNull(deserializedMessage.get("averageCost")))
            batch.setAverageCost(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("averageCost")));
        return batch;
    }

    @Override
    public Boolean saveDeserializedObject(Batch batch) {
        // Returns true whenever save completes without throwing.
        batchService.save(batch);
        return true;
    }

    // Type name of the batch last passed to intermediateMessage (may be a Batch subclass)
    @Override
    public String getTypeName() {
        return batch.getClass().getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(Batch b, MessageAction messageAction, UUID uuid) {
        // Kept for getTypeName; the type name in this message is taken from b itself.
        batch = b;
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        // The runtime class is written here rather than Batch.class, so createInstanceObject on
        // the receiving side can rebuild the same subclass.
        message.put("type", b.getClass().getName());
        message.put("messageAction", messageAction.name());
        // uuid and status are dereferenced unchecked and must be non-null; the three dates and
        // audit are skipped when null.
        message.put("uuid", b.getUuid().toString());
        message.put("item", b.getItem());
        message.put("itemDescription", b.getItemDescription());
        addIdFromObject(message, b.getWarehouse(), "warehouse", Warehouse.class);
        message.put("placeDescription", b.getPlaceDescription());
        message.put("batchNumber", b.getBatchNumber());
        message.put("batchSize", b.getBatchSize());
        message.put("saledItems", b.getSaledItems());
        message.put("wastedItems", b.getWastedItems());
        message.put("purchasePrice", b.getPurchasePrice());
        message.put("taxrateIeps", b.getTaxrateIeps());
        message.put("taxrateIva", b.getTaxrateIva());
        if (b.getReceptionDate() != null)
            message.put("receptionDate", b.getReceptionDate().toString());
        if (b.getRequestedDate() != null)
            message.put("requestedDate", b.getRequestedDate().toString());
        if (b.getExpirationDate() != null) {
            message.put("expirationDate", b.getExpirationDate().toString());
        }
        if (b.getAudit() != null)
            message.put("audit", b.getAudit().getMapRepresentation());
        message.put("status", b.getStatus().toString());
        message.put("apartedItems", b.getApartedItems());
        if (Objects.nonNull(b.getUnitCostTaxed()))
            message.put("unitCostTaxed", b.getUnitCostTaxed());
        if (Objects.nonNull(b.getUnitCostNoTaxed()))
            message.put("unitCostNoTaxed", b.getUnitCostNoTaxed());
        if (Objects.nonNull(b.getPurchasePriceNoTaxed()))
            message.put("purchasePriceNoTaxed", b.getPurchasePriceNoTaxed());
        if (Objects.nonNull(b.getAverageCost()))
            message.put("averageCost", b.getAverageCost());
        return message;
    }

    // Instantiates the concrete batch class named in the message
    private Batch createInstanceObject(String className) {
        Class<? extends Batch> c = null;
        try {
            // Loads the class through this class's loader without running its static initializers;
            // asSubclass then confirms it is Batch or a subclass before any instance is made.
            c = Class.forName(className, false, BatchSerializer.class.getClassLoader()).asSubclass(Batch.class);
        } catch (ClassNotFoundException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        } catch (ClassCastException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        Batch batchs = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor on the loaded class.
            batchs = c.newInstance();
        } catch (InstantiationException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        } catch (IllegalAccessException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        return batchs;
    }

}
