/*
 * Maps an ImpresionAreaConfig to and from a string-keyed message map. intermediateMessage writes
 * the identity fields, adds the value origin, area type and sale origin only when they are set,
 * and stores the area and place presentation as references. deserializeMessage mirrors this: it
 * reads the three optional fields only when their keys are present and resolves the two references
 * through their services. saveDeserializedObject passes the rebuilt object to the config service,
 * and any optional field absent from the message stays unset.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaType;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.impresionArea.service.ImpresionAreaConfigService;
import io.tellevan.UltimatePOS.impresionArea.service.ImpresionAreaService;
import io.tellevan.UltimatePOS.impresionArea.service.PlacePresentationService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImpresionAreaConfigSerializer extends BaseSerializer<ImpresionAreaConfig> implements DomainObjectSerializer<ImpresionAreaConfig> {


    /**
     * Resolves the area reference, which is stored under the "are" key.
     */
    private ImpresionAreaService impresionAreaService;
    /**
     * Resolves the placePresentation reference.
     */
    private PlacePresentationService placePresentationService;
    /**
     * Persists configs rebuilt from messages.
     */
    private ImpresionAreaConfigService impresionAreaConfigService;

    @Autowired
    public void setImpresionAreaService(ImpresionAreaService impresionAreaService) {
        this.impresionAreaService = impresionAreaService;
    }

    @Autowired
    public void setPlacePresentationService(PlacePresentationService placePresentationService) {
        this.placePresentationService = placePresentationService;
    }

    @Autowired
    public void setImpresionAreaConfigService(ImpresionAreaConfigService impresionAreaConfigService) {
        this.impresionAreaConfigService = impresionAreaConfigService;
    }

    @Override
    public ImpresionAreaConfig deserializeMessage(Map<java.lang.String, Object> deserializedMessage) {
        ImpresionAreaConfig impresionAreaConfig = new ImpresionAreaConfig();
        // uuid is the only required scalar. A missing or malformed value makes UUID.fromString
        // throw before any other field is read.
        impresionAreaConfig.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        // These containsKey guards pair with intermediateMessage leaving out null fields. A key
        // that is present but holds null would still reach valueOf or fromString and throw.
        if (deserializedMessage.containsKey("impresionAreaType"))
            impresionAreaConfig.setImpresionAreaType(ImpresionAreaType.valueOf((String) deserializedMessage.get("impresionAreaType")));
        if (deserializedMessage.containsKey("saleOrigin"))
            impresionAreaConfig.setSaleOrigin(OriginOperation.valueOf((String) deserializedMessage.get("saleOrigin")));
        if (deserializedMessage.containsKey("valueOrigin"))
            impresionAreaConfig.setValueOrigin(UUID.fromString((String) deserializedMessage.get("valueOrigin")));
        // "are" is the same key intermediateMessage uses for the area, so the two must change
        // together.
        impresionAreaConfig.setArea((ImpresionArea) softHydrateObject("are", impresionAreaService, deserializedMessage, ImpresionArea.class));
        impresionAreaConfig.setPlacePresentation((PlacePresentation) softHydrateObject("placePresentation", placePresentationService, deserializedMessage, PlacePresentation.class));
        return impresionAreaConfig;
    }

    @Override
    public Boolean saveDeserializedObject(ImpresionAreaConfig object) {
        impresionAreaConfigService.saveObjectFromMessage(object);
        // Returns true once the service call completes.
        return true;
    }
    /**
     * @return the fully qualified name of the enitity
     */
    @Override
    public String getTypeName() {
        return ImpresionAreaConfig.class.getName();
    }

    /**
     * Generate intermediate of form
     * <p>
     * {
     * messageUUID : Message UUID
     * type : Fully qualified package name,
     * messageAction : MessageAction name,
     * uuid : UUID of the entity,
     * placePresentation: UUID of the presentation,
     * are : UUID of the area,
     * saleOrigin : enum of the origin operation,
     * impresionAreaType : enum of the type of the impresion area,
     * valueOrigin : valueOrigin (UUID)
     * }
     * </p>
     */
    @Override
    public Map<java.lang.String, Object> intermediateMessage(ImpresionAreaConfig object, MessageAction messageAction, UUID uuid) {
        Map<java.lang.String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid);
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        // Each optional field is written only when it is non-null, so the receiving containsKey
        // checks see the key as absent rather than finding a null entry.
        if (!Objects.isNull(object.getValueOrigin()))
            message.put("valueOrigin", object.getValueOrigin().toString());
        if (!Objects.isNull(object.getImpresionAreaType()))
            message.put("impresionAreaType", object.getImpresionAreaType().name());
        if (!Objects.isNull(object.getSaleOrigin()))
            message.put("saleOrigin", object.getSaleOrigin().name());
        // The area and the presentation are written as references tagged with their class, the
        // form softHydrateObject reads back.
        addIdFromObject(message,object.getArea(),"are", ImpresionArea.class);
        addIdFromObject(message,object.getPlacePresentation(), "placePresentation", PlacePresentation.class);
        return message;
    }
}
