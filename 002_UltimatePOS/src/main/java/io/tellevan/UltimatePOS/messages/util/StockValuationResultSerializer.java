/*
 * Converts stock valuation results to and from flat string-keyed message maps, and saves received
 * ones through the result service. intermediateMessage writes the header keys and each field.
 * deserializeMessage reads the same keys back into a new entity, and saveDeserializedObject passes
 * that entity on, so the key names in both methods must stay in step for a round trip. The parent
 * valuation travels as a reference: addIdFromObject writes it, and softHydrateObject resolves it
 * on receipt with the injected valuation service, so Spring must set both services before use.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.stock.domain.StockValuation;
import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;
import io.tellevan.UltimatePOS.stock.domain.StockValuationType;
import io.tellevan.UltimatePOS.stock.service.StockValuationResultService;
import io.tellevan.UltimatePOS.stock.service.StockValuationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StockValuationResultSerializer extends BaseSerializer<StockValuationResult> implements DomainObjectSerializer<StockValuationResult>
{
    /**
     * Receives the deserialized results in saveDeserializedObject.
     */
    private StockValuationResultService stockValuationResultService;
    /**
     * Used only to resolve the stockValuation reference while deserializing.
     */
    private StockValuationService stockValuationService;

    @Autowired
    public void setStockValuationResultService(StockValuationResultService stockValuationResultService)
    {
        this.stockValuationResultService = stockValuationResultService;
    }

    @Autowired
    public void setStockValuationService(StockValuationService stockValuationService)
    {
        this.stockValuationService = stockValuationService;
    }

    @Override
    public StockValuationResult deserializeMessage(Map<String, Object> deserializedMessage)
    {
        StockValuationResult stockValuationResult = new StockValuationResult();
        // The uuid entry is required: a missing value makes UUID.fromString throw
        // NullPointerException, and malformed text throws IllegalArgumentException.
        stockValuationResult.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        // Optional references are read only when their key is present, matching
        // intermediateMessage, which omits item and category when they are null. A key that is
        // present with a null value still throws.
        if ( deserializedMessage.containsKey("item") )
        {
            stockValuationResult.setItem(UUID.fromString((String) deserializedMessage.get("item")));
        }
        if ( deserializedMessage.containsKey("category") )
        {
            stockValuationResult.setCategory(UUID.fromString((String) deserializedMessage.get("category")));
        }
        stockValuationResult.setItemDescription((String) deserializedMessage.get("itemDescription"));
        stockValuationResult.setCategoryName((String) deserializedMessage.get("categoryName"));
        // Each amount goes through parseObjectIntoBigDecimal, so an absent key or an unhandled
        // value type leaves the field null instead of failing.
        stockValuationResult.setPhysicalAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("physicalAmount")));
        stockValuationResult.setTheoreticalAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("theoreticalAmount")));
        stockValuationResult.setVariance(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("variance")));
        stockValuationResult.setPhysicalPrice(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("physicalPrice")));
        stockValuationResult.setTheoreticalPrice(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("theoreticalPrice")));
        stockValuationResult.setVariancePrice(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("variancePrice")));
        stockValuationResult.setExtraMovements(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("extraMovements")));
        stockValuationResult.setStockValuation((StockValuation) softHydrateObject("stockValuation", stockValuationService, deserializedMessage, StockValuation.class));
        // valueOf needs the exact constant name, as written by name() on the sending side; any
        // other text throws IllegalArgumentException.
        if ( deserializedMessage.containsKey("valuationType") )
        {
            stockValuationResult.setValuationType(StockValuationType.valueOf((String) deserializedMessage.get("valuationType")));
        }
        stockValuationResult.setAudit(getAuditObject(deserializedMessage));
        stockValuationResult.setMeasureUnit((String) deserializedMessage.get("measureUnit"));
        return stockValuationResult;
    }

    @Override
    public Boolean saveDeserializedObject(StockValuationResult object)
    {
        // Returns true whenever saving returns; exceptions from the service propagate to the
        // caller instead of producing false.
        stockValuationResultService.saveObjectFromMessage(object);
        return true;
    }

    @Override
    public String getTypeName()
    {
        // The fully qualified class name, which is also written into each outgoing message's type
        // field.
        return StockValuationResult.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(StockValuationResult object, MessageAction messageAction, UUID uuid)
    {
        // Writes the same three header keys as SerializerUtils.setDefaultsToMessage, but inline;
        // the entity's uuid must be non-null, since toString is called on it.
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString()); //Message UUID
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        if ( object.getItem() != null )
            message.put("item", object.getItem().toString());
        if ( object.getCategory() != null )
            message.put("category", object.getCategory().toString());
        message.put("itemDescription", object.getItemDescription());
        message.put("categoryName", object.getCategoryName());
        // Amounts are stored as the BigDecimal objects themselves, not as text; on receipt,
        // parseObjectIntoBigDecimal accepts only the String, Integer, Double or Float forms.
        message.put("physicalAmount", object.getPhysicalAmount());
        message.put("theoreticalAmount", object.getTheoreticalAmount());
        message.put("variance", object.getVariance());
        message.put("physicalPrice", object.getPhysicalPrice());
        message.put("theoreticalPrice", object.getTheoreticalPrice());
        message.put("variancePrice", object.getVariancePrice());
        message.put("extraMovements", object.getExtraMovements());
        // The base-class helper writes the parent valuation under the stockValuation key, the
        // counterpart of the softHydrateObject call in deserializeMessage.
        this.addIdFromObject(message, object.getStockValuation(), "stockValuation", StockValuation.class);
        if ( object.getValuationType() != null )
            message.put("valuationType", object.getValuationType().name());
        // Audit is nested as its own map and left out entirely when absent.
        if ( object.getAudit() != null )
            message.put("audit", object.getAudit().getMapRepresentation());
        message.put("measureUnit", object.getMeasureUnit());
        return message;
    }
}
