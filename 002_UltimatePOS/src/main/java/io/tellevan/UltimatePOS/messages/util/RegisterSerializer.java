/*
 * Converts a Register to and from a message map and saves received registers through
 * RegisterService.saveObjectFromMessage. intermediateMessage fills the header keys with
 * SerializerUtils.setDefaultsToMessage, then adds uuid, name, audit and the place identifier.
 * deserializeMessage reads these back and resolves the place through PlaceService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.user.service.RegisterService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RegisterSerializer extends BaseSerializer<Register> implements DomainObjectSerializer<Register>
{

    private PlaceService placeService;

    private RegisterService registerService;

    @Autowired
    public void setPlaceService(PlaceService placeService)
    {
        this.placeService = placeService;
    }

    @Autowired
    public void setRegisterService(RegisterService registerService)
    {
        this.registerService = registerService;
    }

    @Override
    public Register deserializeMessage(Map<String, Object> deserializedMessage)
    {
        Register register = new Register();
        // uuid is required; if name is absent it is left null.
        register.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        register.setName((String) deserializedMessage.get("name"));
        register.setAudit(getAuditObject(deserializedMessage));
        register.setPlace((Place) softHydrateObject("place", placeService, deserializedMessage, Place.class));
        return register;
    }

    @Override
    public Boolean saveDeserializedObject(Register object)
    {
        registerService.saveObjectFromMessage(object);
        return true;
    }

    @Override
    public String getTypeName()
    {
        return Register.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(Register object,
            MessageAction messageAction, UUID uuid)
    {
        Map<String,Object> message = new HashMap<>();
        SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, getTypeName());
        message.put("uuid", object.getUuid().toString());
        message.put("name", object.getName());
        // The register must have an audit object here, since getMapRepresentation is called on it
        // without a null check.
        message.put("audit", object.getAudit().getMapRepresentation());
        this.addIdFromObject(message, object.getPlace(), "place", Place.class);
        return message;
    }

}
