/*
 * Carries bulk zone assignments for items: a zone uuid, an assign flag and a map from item uuid to
 * a salable flag. deserializeMessage rebuilds an ItemZoneDTO with one ItemSalableDTO per map
 * entry. saveDeserializedObject resolves the zone, then for each known item either saves or
 * removes an ItemZone link, depending on assign. intermediateMessage flattens the DTO back into
 * the same shape and counts the items into size.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemZone;
import io.tellevan.UltimatePOS.domain.dto.item.ItemSalableDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemZoneDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.ItemZoneService;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.user.service.ZoneService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemZoneSerializer extends BaseSerializer<ItemZoneDTO> implements DomainObjectSerializer<ItemZoneDTO> {

  private Logger LOGGER = LoggerFactory.getLogger(ItemZoneSerializer.class.getName());

  private ZoneService zoneService;
  private ItemService itemService;
  private ItemZoneService itemZoneService;

  @Autowired
  public void setZoneService(ZoneService zoneService) {
    this.zoneService = zoneService;
  }

  @Autowired
  public void setItemService(ItemService itemService) {
    this.itemService = itemService;
  }

  @Autowired
  public void setItemZoneService(ItemZoneService itemZoneService) {
    this.itemZoneService = itemZoneService;
  }

  @Override
  public ItemZoneDTO deserializeMessage(Map<String, Object> deserializedMessage) {
    ItemZoneDTO iz = new ItemZoneDTO();
    iz.setZone((String) deserializedMessage.get("zone"));
    iz.setAssign((Boolean) deserializedMessage.get("assign"));
    // size is stored as sent. The item list below is built from the map without being checked
    // against it.
    iz.setSize((Integer) deserializedMessage.get("size"));

    // Items travel as a map keyed by item uuid, so the entry order of that map decides the order
    // of the rebuilt list.
    Map<String, Boolean> _items = (Map<String, Boolean>) deserializedMessage.get("items");
    List<ItemSalableDTO> items = new ArrayList<>();

    for (Map.Entry<String, Boolean> entry : _items.entrySet()) {
      ItemSalableDTO itemSalableDTO = new ItemSalableDTO();
      itemSalableDTO.setItem(entry.getKey());
      itemSalableDTO.setIsSalable(entry.getValue());

      items.add(itemSalableDTO);
    }

    iz.setItems(items);
    return iz;
  }

  @Override
  public Boolean saveDeserializedObject(ItemZoneDTO object) {
    // When the zone is unknown, the method logs, returns false and touches no item.
    Zone _zone = this.zoneService.get(object.getZone()).orElse(null);

    if (_zone == null) {
      LOGGER.error("ItemZoneSerializer > no existe la zona con uuid " + object.getZone());
      return Boolean.FALSE;
    }

    // assign must be non-null: false removes each item's link to the zone, and true saves one.
    if (!object.getAssign()) {
      // delete zone for item

      for (ItemSalableDTO element : object.getItems()) {
        // Item uuids with no stored item are skipped silently, and the rest are still processed.
        Item item = this.itemService.get(element.getItem()).orElse(null);

        if (item == null) {
          continue;
        }

        // The ItemZone used for removal carries only the zone and salable flag; the item is passed
        // separately to removeItemZone.
        ItemZone itemZone = new ItemZone();
        itemZone.setZone(_zone);
        itemZone.setIsSalable(element.getIsSalable());

        this.itemZoneService.removeItemZone(item, itemZone);
      }

    } else {
      // assign zone to item

      for (ItemSalableDTO element : object.getItems()) {
        Item item = this.itemService.get(element.getItem()).orElse(null);

        if (item == null) {
          continue;
        }

        ItemZone itemZone = new ItemZone();
        itemZone.setZone(_zone);
        itemZone.setItem(item);
        itemZone.setIsSalable(element.getIsSalable());

        this.itemZoneService.saveItemZone(item, itemZone);
      }
    }

    // Returns true even when every item was skipped.
    return Boolean.TRUE;
  }

  @Override
  public String getTypeName() {
    return ItemZoneDTO.class.getName();
  }

  @Override
  public Map<String, Object> intermediateMessage(ItemZoneDTO object, MessageAction messageAction, UUID uuid) {
    Map<String, Object> message = new HashMap<>();

    message.put("messageUUID", uuid.toString());
    message.put("type", getTypeName());
    message.put("messageAction", messageAction.name());

    message.put("zone", object.getZone());
    message.put("assign", object.getAssign());

    Map<String, Boolean> itemsSalable = new HashMap<>();
    // i counts list elements, not map entries. For example, three elements where two share an item
    // uuid give size 3, but the items map holds 2 entries, the later flag winning.
    Integer i = 0;

    for (ItemSalableDTO element : object.getItems()) {
      itemsSalable.put(element.getItem(), element.getIsSalable());
      i++;
    }

    message.put("size", i);
    message.put("items", itemsSalable);

    return message;
  }

}
