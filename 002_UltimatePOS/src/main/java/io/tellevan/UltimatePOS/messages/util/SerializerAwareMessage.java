/*
 * Wraps a received BackendMessage, turns its map into a domain object and saves it. hidrateObject
 * must run first: it sets the message action, asks SerializerFactory for the serializer that
 * matches the unpacked map, and stores both that serializer and the object it builds.
 * persitTheObject then hands the object back to the same serializer, and getObjectDate reads it.
 * Because serializer and theObject are instance fields, an instance holds the state of one message
 * at a time. Calling persitTheObject before hidrateObject fails on the null serializer.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SerializerAwareMessage extends BackendMessage
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SerializerAwareMessage.class.getName());    
    
    private SerializerFactory serializerFactory;

    private BackendMessage messageObj;
    
    private Object theObject;
    
    private DomainObjectSerializer serializer;

    @Autowired
    public void setSerializerFactory(SerializerFactory serializerFactory)
    {
        this.serializerFactory = serializerFactory;
    }

    
    public Object getTheObject()
    {
        return theObject;
    }


    public void setTheObject(Object theObject)
    {
        this.theObject = theObject;
    }


    public BackendMessage getMessageObj()
    {
        return messageObj;
    }


    public SerializerAwareMessage setMessageObj(BackendMessage messageObj)
    {
        this.messageObj = messageObj;
        return this;
    }


    public void hidrateObject()
    {
        // The action is set on the wrapped message first; then the same unpacked map chooses the
        // serializer and is passed to it.
        messageObj.setMessageAction(this.getMessageAction(messageObj
                .unpackMessage().get("messageAction")));
        serializer = serializerFactory.getMessageDeserializer(messageObj.unpackMessage());
        theObject = serializer.deserializeMessage(messageObj.unpackMessage());
    }

    public void persitTheObject()
    {
        serializer.saveDeserializedObject(this.getTheObject());
    }
    
    public LocalDateTime getObjectDate()
    {
        // A CashOut is dated by its start date; any other object must implement Auditable, and an
        // object that does not is logged and yields null.
        if(theObject instanceof CashOut) return ((CashOut)theObject).getStartDate();
        try {
            Auditable auditable = (Auditable) theObject;
            return auditable.getAudit().getCreatedOn();
        } catch (ClassCastException cce) {
            LOGGER.warn("Could not cast class {}", cce.getLocalizedMessage());
            return null;
        }
    }
    
    public String getObjectUuuid()
    {
        // Read straight from the raw message, so this works even before hidrateObject runs.
        return (String) messageObj.unpackMessage().get("uuid");
    }
    
    // The action may arrive either as its name or as its ordinal
    public MessageAction getMessageAction(Object index) {
        // An Integer is used as an index into MessageAction.values(), so it must lie between 0 and
        // the number of constants minus one; any other type, including null, gives null.
        if (index instanceof  String) {
            return MessageAction.valueOf((String) index);
        } else if (index instanceof  Integer)  {
            return MessageAction.values()[(Integer)index];
        }
        return null;
    }
}
