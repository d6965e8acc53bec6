/*
 * Converts the link between a provider and an item to and from a message map and saves received
 * links through ProviderItemService. Only the uuid and the two linked identifiers travel in the
 * message. deserializeMessage has a side effect: it resolves the provider and item, looks up any
 * existing link for that pair and deletes it. The link saved afterwards by saveDeserializedObject
 * then replaces the old one instead of existing beside it.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.ProviderItemService;
import io.tellevan.UltimatePOS.service.ProviderService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProviderItemSerializer extends BaseSerializer<ProviderItem> implements DomainObjectSerializer<ProviderItem>
{

    private ProviderItemService providerItemSerivce;

    private ProviderService providerService;

    private ItemService itemService;

    @Autowired
    public void setProviderItemSerivce(ProviderItemService providerItemSerivce)
    {
        this.providerItemSerivce = providerItemSerivce;
    }

    @Autowired
    public void setProviderService(ProviderService providerService)
    {
        this.providerService = providerService;
    }

    @Autowired
    public void setItemService(ItemService itemService)
    {
        this.itemService = itemService;
    }

    @Override
    public ProviderItem deserializeMessage(Map<String, Object> deserializedMessage)
    {
        ProviderItem pi = new ProviderItem();
        // These first lookups serve only to find the old link; the new object's own item and
        // provider are looked up again below.
        Item item = (Item) softHydrateObject("item", itemService, deserializedMessage, Item.class);
        Provider provider = (Provider) softHydrateObject("provider", providerService, deserializedMessage, Provider.class);
        // Remove any existing link between the same provider and item before it is replaced
        ProviderItem providerItem = providerItemSerivce.getByProviderAndItem(provider, item);
        // The deletion happens at deserialization time, before saveDeserializedObject runs, so
        // calling deserializeMessage on its own already removes the old link.
        if(providerItem != null) providerItemSerivce.delete(providerItem.getUuid().toString());
        pi.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        pi.setItem((Item) softHydrateObject("item", itemService, deserializedMessage, Item.class));
        pi.setProvider((Provider) softHydrateObject("provider", providerService, deserializedMessage, Provider.class));
        return pi;
    }

    @Override
    public Boolean saveDeserializedObject(ProviderItem object)
    {
        providerItemSerivce.save(object);
        // Returns true whenever save returns normally.
        return true;
    }

    @Override
    public String getTypeName()
    {
        return ProviderItem.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(ProviderItem object,
            MessageAction messageAction, UUID uuid)
    {
        Map<String,Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", this.getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        addIdFromObject(message, object.getItem(), "item", Item.class);
        addIdFromObject(message, object.getProvider(), "provider", Provider.class);
        return message;
    }

}
