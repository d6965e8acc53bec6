/*
 * Shared base for the message serializers: a subclass builds a plain map for an object in
 * intermediateMessage, and serializeMessage turns that map into a JSON string with Jackson.
 * References to other entities travel as nested maps that hold only a uuid. addIdFromObject writes
 * these maps, and hidrateObject and softHydrateObject read them back by asking a CrudService for
 * that uuid. softHydrateObject also builds a placeholder instance from the uuid when the lookup
 * comes back empty, while getAuditObject rebuilds audit data by resolving user ids through the
 * injected user service.
 */
package io.tellevan.UltimatePOS.messages.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseSerializer<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseSerializer.class.getName());

    /**
     * Injected through the setter below; getAuditObject and subclasses use it to resolve user
     * references.
     */
    protected MyUserDetailsService userService;

    @Autowired
    public void setUserService(MyUserDetailsService userService) {
        this.userService = userService;
    }

    /**
     * Puts the value into the message as text when it is not null: enums by
     * name, BigDecimals with scale 6, anything else by toString.
     */
    public void addPropertyIfNotNull(Object object, String key, Map<String, Object> message) {
        if (!Objects.isNull(object)) {
            // Example: new BigDecimal("1.5") is stored as "1.500000", and 2.0000005 rounds
            // half-even to "2.000000"; enums are checked first, so an enum constant is written by
            // name rather than through any overridden toString.
            if (object.getClass().isEnum()) {
                message.put(key, ((Enum) object).name());
            } else if (object instanceof BigDecimal) {
                message.put(key, ((BigDecimal) object).setScale(6, RoundingMode.HALF_EVEN).toString());
            } else {
                message.put(key, object.toString());
            }
        }
    }

    /**
     *
     * @param deserializedMessage
     * @return an Audit object
     */
    public Audit getAuditObject(Map<String, Object> deserializedMessage) {
        // A message with no audit key gives an empty Audit rather than null, so callers never
        // receive null from this method.
        Audit audit = new Audit();
        Map<String, Object> auditMessage = (Map<String, Object>) deserializedMessage.get("audit");
        if (auditMessage == null) {
            return audit;
        } else {

            // Empty or missing user ids are skipped; a non-empty id is looked up through
            // userService, and whatever getById returns is set.
            String createdBy = (String) auditMessage.get("createdBy");
            if (StringUtils.isNotEmpty(createdBy)) {
                User uCreatedBy = userService.getById(createdBy);
                audit.setCreatedBy(uCreatedBy);
            }

            String updatedBy = (String) auditMessage.get("updatedBy");
            if (StringUtils.isNotEmpty(updatedBy)) {
                User uUpdatedBy = userService.getById((String) auditMessage.get("updatedBy"));
                audit.setUpdatedBy(uUpdatedBy);
            }

            // Dates are parsed even when absent, leaving the handling of a missing value to
            // parseObjectIntoLocalDateTime.
            LocalDateTime createdOn = SerializerUtils.parseObjectIntoLocalDateTime(auditMessage.get("createdOn"));
            audit.setCreatedOn(createdOn);

            LocalDateTime updatedOn = SerializerUtils.parseObjectIntoLocalDateTime(auditMessage.get("updatedOn"));
            audit.setUpdatedOn(updatedOn);

            return audit;
        }
    }

    /**
     * Tries to find an object into the database using a CrudService with
     * polymorphism and if the system can't find the object do a simple new
     * object with the nested object uuid
     *
     * @param objectName the nested object name that has the nested uuid
     * @param service the crudService as object to retrieve
     * @param transObject the object that I have
     * @param theClazz the object to create as a class reflection
     * @return the object
     */
    public Object softHydrateObject(String objectName, CrudService service, Map transObject, Class theClazz) {
        Object obj = null;
        // Checks up front that theClazz offers a String or UUID constructor and logs an error if
        // it offers neither; the call still goes on.
        try {
            theClazz.getConstructor(String.class);
        } catch (NoSuchMethodException ex) {
            try {
                theClazz.getConstructor(UUID.class);
            } catch (NoSuchMethodException nsme2) {
                LOGGER.error(String.format("La clase %s no tiene un constructor con UUID o String", theClazz.getName()));
            }
        } catch (SecurityException ex) {
            LOGGER.error(String.format("El constructor con UUID de la clase %s tiene un permiso de acceso restringido", theClazz.getName()));
        }
        if (StringUtils.isEmpty(objectName)) {
            LOGGER.warn(String.format("No request name provided, objectName is null"));
            return null;
        }
        if (service == null) {
            LOGGER.warn(String.format("No service configured, the object is null"));
            return null;
        }
        if (transObject == null) {
            LOGGER.warn(String.format("Transport Object present, the object is null"));
            return null;

        }
        // transObject must hold a nested map under objectName, shaped like {"uuid": "..."} as
        // addIdFromObject writes it; a missing key returns null with a warning.
        Map<String, Object> nestedObject = (Map<String, Object>) transObject.get(objectName);
        if (nestedObject != null) {
            String uuid = (String) nestedObject.get("uuid");
            obj = service.get(uuid);
            // Only an Optional result leads to the placeholder path; a service whose get returns
            // the entity or null directly has that value returned unchanged.
            if (obj instanceof Optional) {
                if (((Optional) obj).isPresent()) {
                    obj = ((Optional) obj).get();
                } else {
                    try {
                        // Placeholder construction prefers a String constructor that takes the raw
                        // uuid text; only when that constructor is missing is the text parsed into
                        // a UUID for a UUID constructor, and the placeholder carries nothing
                        // beyond what that constructor sets.
                        Object theConstructorParam = uuid;
                        Constructor theConstructor = null;
                        try {
                            theConstructor = theClazz.getConstructor(String.class);
                        } catch (NoSuchMethodException nsme) {
                            try {
                                theConstructor = theClazz.getConstructor(UUID.class);
                                theConstructorParam = UUID.fromString(uuid);
                            } catch (NoSuchMethodException nsme2) {
                                LOGGER.error(null, nsme2);
                            }
                        }
                        obj = theConstructor.newInstance(theConstructorParam);
                    } catch (SecurityException ex) {
                        LOGGER.error(null, ex);
                    } catch (InstantiationException ex) {
                        LOGGER.error(null, ex);
                    } catch (IllegalAccessException ex) {
                        LOGGER.error(null, ex);
                    } catch (IllegalArgumentException ex) {
                        LOGGER.error(null, ex);
                    } catch (InvocationTargetException ex) {
                        LOGGER.error(null, ex);
                    }
                }
            }
            if (obj == null) {
                LOGGER.warn(String.format("The object %s with uuid <%s> could not be retrieved from the database", objectName, (String) nestedObject.get("uuid")));
            }
            return obj;
        } else {

            LOGGER.warn(String.format("Could not find a nested object of name %s", objectName));

            return null;
        }
    }
    
    /**
     * Tries to find an object into the database using a CrudService
     *
     * @param objectName the nested object name that has the nested uuid
     * @param service the crudService as object to retrieve
     * @param transObject the object that I have
     * @return the object
     */
    public Object hidrateObject(String objectName, CrudService service, Map transObject) {
        Object obj = null;
        if (StringUtils.isEmpty(objectName)) {
            LOGGER.warn(String.format("No request name provided, objectName is null"));
            return null;
        }
        if (service == null) {
            LOGGER.warn(String.format("No service configured, the object is null"));
            return null;
        }
        if (transObject == null) {
            LOGGER.warn(String.format("Transport Object present, the object is null"));
            return null;

        }
        Map<String, Object> nestedObject = (Map<String, Object>) transObject.get(objectName);
        if (nestedObject != null) {                      
            obj = service.get((String) nestedObject.get("uuid"));
            // Unlike softHydrateObject, an empty Optional becomes null here, so a reference the
            // database does not know yields null instead of a placeholder.
            if (obj instanceof Optional) {
                obj = ((Optional) obj).orElse(null);
            }
            if (obj == null) {
                LOGGER.warn(String.format("The object %s with uuid <%s> could not be retrieved from the database", objectName, (String) nestedObject.get("uuid")));
            }
            return obj;
        } else {

            LOGGER.warn(String.format("Could not find a nested object of name %s", objectName));

            return null;
        }
    }

    /**
     * Return the id of an object added to a map with a destin attribute
     *
     * @param nestedObject the object to obtain the id of
     * @param aClass the class (to verificate ONLY with uuid "getUuid" method)
     * @param destinyAttr the attribute destin where the nested object will be
     * place int the main message
     */
    public void addIdFromObject(Map<String, Object> message, Object nestedObject, String destinyAttr, Class aClass) {

        // A null reference writes nothing, so the key is absent from the message and a later
        // hydrate call for it returns null.
        if (nestedObject == null) {
            LOGGER.warn(String.format("The nested object object %s, is null", aClass.getName()));
            return;
        }
        try {
            // getUuid is looked up on aClass, not on the object's runtime class, so aClass must
            // declare or inherit a public getUuid.
            Method method = aClass.getMethod("getUuid", null);
            String returnValue = null;
            try {
                // getUuid may return either a String or a UUID; the cast failure switches to the
                // UUID form and calls the method a second time.
                returnValue = (String) method.invoke(nestedObject);
            } catch (ClassCastException cce) {
                returnValue = ((UUID) method.invoke(nestedObject)).toString();
            }
            // The reference is wrapped as {"uuid": id} so that it matches the nested shape the
            // hydrate methods read.
            Map<String, Object> nestedObjectMap = new HashMap<>();
            if (nestedObject != null) {
                nestedObjectMap.put("uuid", returnValue);
            } else {
                nestedObjectMap.put("uuid", null);
            }
            message.put(destinyAttr, nestedObjectMap);
        } catch (NoSuchMethodException ex) {
            LoggerFactory.getLogger(CashOutSerializer.class.getName()).error(null, ex);
        } catch (SecurityException ex) {
            LoggerFactory.getLogger(CashOutSerializer.class.getName()).error(null, ex);
        } catch (IllegalAccessException ex) {
            LoggerFactory.getLogger(CashOutSerializer.class.getName()).error(null, ex);
        } catch (IllegalArgumentException ex) {
            LoggerFactory.getLogger(CashOutSerializer.class.getName()).error(null, ex);
        } catch (InvocationTargetException ex) {
            LoggerFactory.getLogger(CashOutSerializer.class.getName()).error(null, ex);
        }
    }

    /**
     * Callers get null instead of an exception when Jackson cannot write the map, so a null return
     * marks a failed conversion.
     */
    public String serializeMessage(T object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = this.intermediateMessage(object, messageAction, uuid);

        try {

            // A new ObjectMapper with default settings is made on each call, so values in the map
            // follow Jackson's default rules, with BigDecimal written as a number and UUID as
            // text.
            return new ObjectMapper().writeValueAsString(message);

        } catch (JsonProcessingException ex) {
            LoggerFactory.getLogger(ItemSerializer.class.getName()).error(null, ex);
        }
        return null;
    }

    /**
     * Subclasses return the full flat message, header fields included, and serializeMessage needs
     * every value in it to be writable by Jackson.
     */
    public abstract Map<String, Object> intermediateMessage(T object, MessageAction messageAction, UUID uuid);

}
