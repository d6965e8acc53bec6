/*
 * Converts a PricePerPlace to and from a flat string-keyed message map and saves received ones
 * through PricePerPlaceService. intermediateMessage writes the header keys (messageUUID, type,
 * messageAction) and the price fields, reducing the linked presentation, place and owner to
 * identifiers with addIdFromObject. deserializeMessage reads the same keys back and rebuilds those
 * links through hidrateObject with the matching service. Key names written on one side must match
 * those read on the other, so renaming a key means changing both methods. The services are set by
 * setter injection after Spring creates the bean.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PricePerPlace;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.PricePerPlaceService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PricePerPlaceSerializer extends BaseSerializer<PricePerPlace> implements DomainObjectSerializer<PricePerPlace>
{
    private PricePerPlaceService pricePerPlaceService;

    private PresentationService presentationService;
    
    private PlaceService placeService;

    @Autowired
    public void setPricePerPlaceService(PricePerPlaceService pricePerPlaceService)
    {
        this.pricePerPlaceService = pricePerPlaceService;
    }

    @Autowired
    public void setPresentationService(PresentationService presentationService)
    {
        this.presentationService = presentationService;
    }
    
    @Autowired
    public void setPlaceService(PlaceService placeService)
    {
        this.placeService = placeService;
    }
    

    /**
     * Optional values price, audit and delete are written only when non-null, so a receiver must
     * cope with those keys being absent; validFrom and validTo are always written and must not be
     * null here, since toString is called on them.
     */
    public Map<String, Object> intermediateMessage(PricePerPlace pricePerPlace, MessageAction messageAction, UUID uuid)
    {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("messageUUID", uuid.toString());
        message.put("type", this.getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", pricePerPlace.getUuid());

        this.addIdFromObject(message, pricePerPlace.getPresentation(),
                "presentation", Presentation.class);
        this.addIdFromObject(message, pricePerPlace.getPlace(), 
                "place", Place.class);

        if (pricePerPlace.getPrice() != null)
            message.put("price", pricePerPlace.getPrice());

        message.put("validFrom", pricePerPlace.getValidFrom().toString());
        message.put("validTo", pricePerPlace.getValidTo().toString());

        if (pricePerPlace.getAudit() != null)
            message.put("audit", pricePerPlace.getAudit().getMapRepresentation());

        this.addIdFromObject(message, pricePerPlace.getOwner(), "owner",
                User.class);

        if (pricePerPlace.getDelete() != null) message.put("delete",
                pricePerPlace.getDelete());

        return message;
    }

    /**
     * Reads the keys that intermediateMessage produces; uuid must be present as a UUID string, or
     * UUID.fromString fails.
     */
    public PricePerPlace deserializeMessage(Map<String, Object> serializedMessage)
    {
        PricePerPlace pricePerPlace = new PricePerPlace();
        pricePerPlace.setUuid(UUID.fromString((String) serializedMessage.get("uuid")));

        // Each linked object is looked up through its own service from the identifier stored under
        // its key.
        Presentation presentation = (Presentation) this
                .hidrateObject("presentation", presentationService,
                        serializedMessage);
        pricePerPlace.setPresentation(presentation);
        
        Place place = (Place) this
                .hidrateObject("place", placeService, serializedMessage);
        pricePerPlace.setPlace(place);

        pricePerPlace.setPrice(SerializerUtils
                .parseObjectIntoBigDecimal(serializedMessage.get("price")));

        pricePerPlace.setValidFrom(SerializerUtils
                .parseObjectIntoInstant(serializedMessage.get("validFrom")));
        
        pricePerPlace.setValidTo(SerializerUtils
                .parseObjectIntoInstant(serializedMessage.get("validTo")));
        
        pricePerPlace.setAudit(this.getAuditObject(serializedMessage));
        
        // userService is not declared in this class, so it comes from BaseSerializer.
        pricePerPlace.setOwner((User) this.hidrateObject("owner", userService,
                serializedMessage));
        
        // A missing delete key gives null, not false, because the value is cast without a default.
        pricePerPlace.setDelete((Boolean) serializedMessage.get("delete"));
        return pricePerPlace;
    }

    @Override
    public Boolean saveDeserializedObject(PricePerPlace object)
    {
        // The result is TRUE whenever the service call returns normally.
        this.pricePerPlaceService.saveObjectFromMessage(object);
        return Boolean.TRUE;
    }

    public String getTypeName()
    {
        // The fully qualified class name becomes the type value written into each message by
        // intermediateMessage.
        return PricePerPlace.class.getName();
    }

}
