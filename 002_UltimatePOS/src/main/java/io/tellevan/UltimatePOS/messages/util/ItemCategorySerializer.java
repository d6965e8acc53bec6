/*
 * Converts an ItemCategory to and from a message map, covering audit data, parent and
 * classification references, two enum fields and enterprise catalog entries. Unlike the
 * serializers that build a new object, deserializeMessage first looks the category up by uuid and
 * updates the stored one when it exists, so an incoming message overwrites an existing category's
 * fields. intermediateMessage writes the keys that deserializeMessage reads and adds optional ones
 * only when they are set. saveDeserializedObject persists the result through the category service.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.CategoryCatalog;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.ItemCategoryType;
import io.tellevan.UltimatePOS.domain.ItemCategoryTypeNode;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemCategorySerializer extends BaseSerializer<ItemCategory> implements DomainObjectSerializer<ItemCategory> {
    /**
     * Both the store being updated and the resolver for the parent and classification references,
     * which are themselves categories.
     */
    private ItemCategoryService itemCategoryService;
    private EnterpriseService enterpriseService;

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setItemCategoryService(ItemCategoryService itemCategoryService) {
        this.itemCategoryService = itemCategoryService;
    }

    @Override
    public ItemCategory deserializeMessage(Map<java.lang.String, Object> deserializedMessage) {
        // A missing or malformed uuid fails here, before the lookup runs.
        UUID uuid = UUID.fromString((String)deserializedMessage.get("uuid"));
        // Reuse the stored category when it already exists
        ItemCategory itemCategory = itemCategoryService.get(uuid.toString()).orElse(null);
        // When the lookup finds nothing, a new category carrying the message's uuid is created;
        // either way, the setters below then write its fields.
        if (itemCategory == null) {
            itemCategory = new ItemCategory();
            itemCategory.setUuid(uuid);
        }
        // The audit data is rebuilt by the inherited getAuditObject; the outgoing side writes it
        // as the audit's map representation under "audit".
        itemCategory.setAudit(getAuditObject(deserializedMessage));
        // These setters run unconditionally. On an existing category, a key missing from the
        // message sets the field to null instead of keeping the stored value.
        itemCategory.setColor((String)deserializedMessage.get("color"));
        itemCategory.setImage((String)deserializedMessage.get("image"));
        itemCategory.setDelete((Boolean)deserializedMessage.get("delete"));
        // The parent category is resolved through the same category service.
        itemCategory.setItemCategory((ItemCategory) hidrateObject("itemCategory", itemCategoryService, deserializedMessage));
        itemCategory.setName((String)deserializedMessage.get("name"));
        itemCategory.setOwner((User) hidrateObject("owner", userService, deserializedMessage));
        // An absent key and an empty string both skip the setter, so an existing category keeps
        // its stored typeNode or type. Any other value must match a constant name, or valueOf
        // throws.
        if (deserializedMessage.containsKey("typeNode") && !StringUtils.isEmpty((String) deserializedMessage.get("typeNode")))
            itemCategory.setTypeNode(ItemCategoryTypeNode.valueOf((String) deserializedMessage.get("typeNode")));
        if (deserializedMessage.containsKey("categoryType") && !StringUtils.isEmpty((String) deserializedMessage.get("categoryType")))
            itemCategory.setType(ItemCategoryType.valueOf((String) deserializedMessage.get("categoryType")));
        itemCategory.setClassification((ItemCategory) hidrateObject("classification", itemCategoryService, deserializedMessage));
        // When "catalog" is present the list is replaced wholesale with newly built entries; when
        // it is absent, an existing category keeps its stored catalog.
        if (deserializedMessage.containsKey("catalog")) {
            List<Map<java.lang.String, Object>> catalogs = (List<Map<java.lang.String, Object>>) deserializedMessage.get("catalog");
            List<CategoryCatalog> catalogList = new ArrayList<>();
            for (Map<java.lang.String, Object> catalog : catalogs) {
                CategoryCatalog categoryCatalog = new CategoryCatalog();
                categoryCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
                categoryCatalog.setEntityUuid(UUID.fromString((String)catalog.get("entityUuid")));
                // Each entry's enterprise is resolved from that entry's own map.
                categoryCatalog.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService, catalog));
                catalogList.add(categoryCatalog);
            }
            itemCategory.setCatalog(catalogList);
        }
        return itemCategory;
    }

    @Override
    public Boolean saveDeserializedObject(ItemCategory itemCategory) {
        itemCategoryService.saveObjectFromMessage(itemCategory);
        // Returns TRUE once the service call completes.
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return ItemCategory.class.getName();
    }

    @Override
    public Map<java.lang.String, Object> intermediateMessage(ItemCategory itemCategory, MessageAction messageAction, UUID uuid) {
        Map<java.lang.String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid);
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", itemCategory.getUuid());
        message.put("color", itemCategory.getColor());
        message.put("image", itemCategory.getImage());
        message.put("name", itemCategory.getName());
        message.put("delete", itemCategory.getDelete());
        addIdFromObject(message, itemCategory.getItemCategory(),"itemCategory", ItemCategory.class);
        addIdFromObject(message, itemCategory.getOwner(), "owner", User.class);
        // Audit is included only when present, and getAuditObject reads it back on the receiving
        // side.
        if (itemCategory.getAudit() != null)
            message.put("audit", itemCategory.getAudit().getMapRepresentation());
        if (itemCategory.getTypeNode() != null)
            message.put("typeNode", itemCategory.getTypeNode().name());
        // The type is written under "categoryType", the key that deserializeMessage reads for
        // setType.
        if (itemCategory.getType() != null)
            message.put("categoryType", itemCategory.getType().name());
        addIdFromObject(message, itemCategory.getClassification(), "classification", ItemCategory.class);
        // An empty catalog is omitted, so the receiving side keeps whatever catalog the stored
        // category already has instead of clearing it.
        if (itemCategory.getCatalog() != null && !itemCategory.getCatalog().isEmpty()) {
            List<Map<java.lang.String, Object>> catalogs = new ArrayList<>();
            for (CategoryCatalog catalog : itemCategory.getCatalog()) {
                Map<java.lang.String, Object> data = new HashMap<>();
                data.put("uuid", catalog.getUuid());
                data.put("entityUuid",catalog.getEntityUuid());
                // The enterprise goes out as a reference inside each entry map, matching the
                // per-entry hidrateObject call.
                addIdFromObject(data, catalog.getEnterprise(), "enterprise", Enterprise.class);
                catalogs.add(data);
            }
            message.put("catalog", catalogs);
        }
        return message;
    }
}
