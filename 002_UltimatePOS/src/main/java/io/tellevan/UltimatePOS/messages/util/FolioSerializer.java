/*
 * Converts a Folio to and from a flat, string-keyed message map. intermediateMessage writes each
 * scalar as a string and writes the place and owner as references through addIdFromObject.
 * deserializeMessage reads the same keys back into a new Folio, and saveDeserializedObject hands
 * the result to the folio service. Key names must stay identical on both sides, because
 * deserialization looks each one up by name.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Folio;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FolioSerializer extends BaseSerializer<Folio> implements DomainObjectSerializer<Folio> {
    /**
     * Set through its setter and used to resolve the "place" reference when a folio is rebuilt.
     */
    private PlaceService placeService;
    /**
     * Set through its setter and used to persist folios rebuilt from messages.
     */
    private FolioService folioService;

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    @Autowired
    public void setFolioService(FolioService folioService) {
        this.folioService = folioService;
    }

    @Override
    public Folio deserializeMessage(Map<java.lang.String, Object> deserializedMessage) {
        // A fresh Folio is built on every call rather than loaded from storage, so the save step
        // receives an object that carries only the message's values.
        Folio folio = new Folio();
        folio.setUuid(UUID.fromString((String)deserializedMessage.get("uuid")));
        folio.setPlaceCode((String) deserializedMessage.get("placeCode"));
        // The numbers arrive as strings because intermediateMessage writes them with toString, so
        // "120" becomes 120. A missing or non-numeric value makes Integer.valueOf throw.
        folio.setFolio(Integer.valueOf((String)deserializedMessage.get("folio")));
        folio.setInitialFolio(Integer.valueOf((String)deserializedMessage.get("initialFolio")));
        folio.setFinalFolio(Integer.valueOf((String)deserializedMessage.get("finalFolio")));
        // The enum is restored from the constant name that name() wrote; an unknown name makes
        // valueOf throw IllegalArgumentException.
        folio.setType(TypeFolio.valueOf((String) deserializedMessage.get("typeFolio")));
        // The owner is resolved from the message through the userService inherited from
        // BaseSerializer.
        folio.setOwner((User) softHydrateObject("owner", userService, deserializedMessage, User.class));
        folio.setPlace((Place) softHydrateObject("place", placeService, deserializedMessage, Place.class));
        return folio;
    }

    @Override
    public Boolean saveDeserializedObject(Folio object) {
        folioService.saveObjectFromMessage(object);
        // Returns true once the service call completes; a failure can only surface as an
        // exception.
        return true;
    }
    /**
     * @return the fully qualified name of the enitity
     */
    @Override
    public String getTypeName() {
        return Folio.class.getName();
    }

    /**
     * Generate intermediate of form
     * <p>
     * {
     * messageUUID : Message UUID
     * type : Fully qualified package name,
     * messageAction : MessageAction name,
     * uuid : UUID of the entity,
     * placeCode : code of the place,
     * folio : current folio,
     * initialFolio : Folio inicial,
     * finalFolio : Folio final,
     * typeFolio : TypeFolio name,
     * place : UUID of the place,
     * owner : uuid of the posUser
     * }
     * </p>
     */
    @Override
    public Map<java.lang.String, Object> intermediateMessage(Folio object, MessageAction messageAction, UUID uuid) {
        Map<java.lang.String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        // The uuid and the three folio numbers are dereferenced without null checks, so
        // serialization needs all four of them set.
        message.put("uuid", object.getUuid().toString());
        message.put("placeCode", object.getPlaceCode());
        message.put("folio", object.getFolio().toString());
        message.put("initialFolio", object.getInitialFolio().toString());
        message.put("finalFolio", object.getFinalFolio().toString());
        message.put("typeFolio", object.getType().name());
        // Related entities are written as references, not embedded, which is the form the
        // softHydrateObject lookups read back.
        addIdFromObject(message, object.getPlace(),"place", Place.class);
        addIdFromObject(message, object.getOwner(), "owner", User.class);
        return message;
    }
}
