/*
 * Contract for turning one domain type T into a map or message string, rebuilding T from a decoded
 * map, persisting it, and naming the handled type.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.util.Map;
import java.util.UUID;

public interface DomainObjectSerializer <T> {
    
    public Map<String, Object> intermediateMessage(T object, MessageAction messageAction,UUID uuid);
    public String serializeMessage(T object, MessageAction messageAction,UUID uuid);
    public T deserializeMessage(Map<String, Object> deserializedMessage);
    public Boolean saveDeserializedObject(T object);
    public String getTypeName();
}
