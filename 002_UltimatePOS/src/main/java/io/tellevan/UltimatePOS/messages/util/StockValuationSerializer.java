/*
 * Maps stock valuations to and from message maps and saves received ones through the valuation
 * service. intermediateMessage flattens the entity, turning UUIDs and the date into text and the
 * warehouse into a reference via addIdFromObject. deserializeMessage parses those keys back and
 * resolves the warehouse through softHydrateObject with the injected warehouse service. Optional
 * UUID and enum fields are written only when non-null and read only when their key exists.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.stock.domain.StockValuation;
import io.tellevan.UltimatePOS.stock.domain.StockValuationType;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.service.StockValuationService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StockValuationSerializer extends BaseSerializer<StockValuation> implements DomainObjectSerializer<StockValuation>
{
    /**
     * Holds the StockValuationService that saveDeserializedObject saves through.
     */
    private StockValuationService stockValuation;
    private WarehouseService warehouseService;

    @Autowired
    public void setWarehouseService(WarehouseService warehouseService)
    {
        this.warehouseService = warehouseService;
    }

    @Autowired
    public void setStockValuation(StockValuationService stockValuation)
    {
        this.stockValuation = stockValuation;
    }

    @Override
    public StockValuation deserializeMessage(Map<String, Object> deserializedMessage)
    {
        StockValuation stockValuation = new StockValuation();
        stockValuation.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        // The date arrives as the ISO text written by intermediateMessage, though the
        // map-of-fields form is accepted too; any other type leaves the date null.
        stockValuation.setDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("date")));
        stockValuation.setFolio((String) deserializedMessage.get("folio"));
        stockValuation.setPlaceName((String) deserializedMessage.get("placeName"));
        stockValuation.setStckName((String) deserializedMessage.get("stckName"));
        stockValuation.setUserName((String) deserializedMessage.get("userName"));
        // enterprise, place and user are optional and read only when present; a key that is
        // present must hold valid UUID text.
        if ( deserializedMessage.containsKey("enterprise") )
        {
            stockValuation.setEnterprise(UUID.fromString((String) deserializedMessage.get("enterprise")));
        }
        if ( deserializedMessage.containsKey("place") )
        {
            stockValuation.setPlace(UUID.fromString((String) deserializedMessage.get("place")));
        }
        if ( deserializedMessage.containsKey("user") )
        {
            stockValuation.setUser(UUID.fromString((String) deserializedMessage.get("user")));
        }
        if ( deserializedMessage.containsKey("valuationType") )
        {
            stockValuation.setValuationType(StockValuationType.valueOf((String) deserializedMessage.get("valuationType")));
        }
        // A missing delete entry leaves the flag null; a non-Boolean value throws
        // ClassCastException.
        stockValuation.setDelete((Boolean) deserializedMessage.get("delete"));
        // Resolves the warehouse reference that addIdFromObject writes in intermediateMessage.
        stockValuation.setWarehouse((Warehouse) softHydrateObject("warehouse", warehouseService, deserializedMessage, Warehouse.class));
        stockValuation.setAudit(getAuditObject(deserializedMessage));
        return stockValuation;
    }

    @Override
    public Boolean saveDeserializedObject(StockValuation object)
    {
        // Returns true whenever saving completes; failures propagate as exceptions.
        stockValuation.saveObjectFromMessage(object);
        return true;
    }

    @Override
    public String getTypeName()
    {
        return StockValuation.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(StockValuation object, MessageAction messageAction, UUID uuid)
    {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString()); //Message UUID
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        // date must be non-null here, since toString is called on it. LocalDateTime.toString
        // yields ISO text, which parseObjectIntoLocalDateTime reads back.
        message.put("date", object.getDate().toString());
        message.put("folio", object.getFolio());
        message.put("placeName", object.getPlaceName());
        message.put("stckName", object.getStckName());
        message.put("userName", object.getUserName());
        if (object.getEnterprise() != null)
            message.put("enterprise", object.getEnterprise().toString());
        if (object.getPlace() != null)
            message.put("place", object.getPlace().toString());
        if (object.getUser() != null)
            message.put("user", object.getUser().toString());
        // Written as the constant name so StockValuationType.valueOf can restore it on receipt.
        if (object.getValuationType() != null)
            message.put("valuationType", object.getValuationType().name());
        message.put("delete", object.getDelete());
        addIdFromObject(message, object.getWarehouse(), "warehouse", Warehouse.class);
        if (object.getAudit() != null)
            message.put("audit", object.getAudit().getMapRepresentation());
        return message;
    }
}
