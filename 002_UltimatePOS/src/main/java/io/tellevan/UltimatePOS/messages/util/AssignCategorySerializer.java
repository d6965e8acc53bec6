/*
 * Moves category assignments, a category plus a list of item strings, through messages and applies
 * them by handing the pair to ItemCategoryService.itemsToNewCategory. The item list travels as an
 * index-keyed map plus an explicit size, and deserializeMessage rebuilds it in order by reading
 * indices 0 to size-1.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.dto.itemCategory.AssignCategoryDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemCategoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AssignCategorySerializer extends BaseSerializer<AssignCategoryDTO> implements DomainObjectSerializer<AssignCategoryDTO> {

    private ItemCategoryService itemCategoryService;

    @Autowired
    public void setItemCategoryService(ItemCategoryService itemCategoryService) {
        this.itemCategoryService = itemCategoryService;
    }

    @Override
    public AssignCategoryDTO deserializeMessage(Map<String, Object> deserializedMessage) {
        final AssignCategoryDTO dto = new AssignCategoryDTO();
        dto.setCategory((String) deserializedMessage.get("category"));
        // size must be present, since unboxing a missing value throws; an index absent from items
        // adds a null entry rather than shortening the list.
        final int size = (Integer) deserializedMessage.get("size");
        final Map<Integer, Object> itemsByIndex = (Map<Integer, Object>) deserializedMessage.get("items");
        final List<String> items = new ArrayList<>();
        // after JSON transport the index keys arrive as strings
        for (Integer i = 0; i < size; i++) {
            items.add((String) itemsByIndex.get(i.toString()));
        }
        dto.setItems(items);
        return dto;
    }

    @Override
    public Boolean saveDeserializedObject(AssignCategoryDTO object) {
        // The DTO is repacked as the map itemsToNewCategory takes, with the list under listItems;
        // TRUE is reported unless that call throws.
        Map<String, Object> data = new HashMap<>();
        data.put("category", object.getCategory());
        data.put("listItems", object.getItems());
        itemCategoryService.itemsToNewCategory(data);
        return true;
    }

    @Override
    public String getTypeName() {
        return AssignCategoryDTO.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(AssignCategoryDTO object, MessageAction messageAction, UUID uuid) {
        final Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", this.getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("category", object.getCategory());
        // Example: items ["x", "y"] becomes {0: "x", 1: "y"} with size 2; Jackson writes the
        // integer keys as the strings "0" and "1", which is why the reader looks them up by
        // string.
        Map<Integer, Object> items = new HashMap<>();
        Integer i = 0;
        for (String e : object.getItems()) {
            items.put(i, e);
            i++;
        }
        message.put("size", i);
        message.put("items", items);
        return message;
    }

}
