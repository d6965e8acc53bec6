/*
 * Converts Item entities to and from flat Map messages. intermediateMessage writes a header
 * (messageUUID, type, messageAction), the item's own fields, and related objects reduced to ids
 * through addIdFromObject. deserializeMessage reads such a map back: it reuses the stored item
 * with the message's uuid, or creates one, and then overwrites its fields. saveDeserializedObject
 * hands that result to ItemService. Spring injects the services through the setters, and they must
 * be set before either method that reads or saves is called.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.Tax;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.MeasureUnitService;
import io.tellevan.UltimatePOS.service.TaxService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemSerializer extends BaseSerializer<Item> implements DomainObjectSerializer<Item> {

  /**
   * Services for looking up the existing item and for resolving the taxes, category and measure
   * unit the message refers to; enterpriseService resolves catalog entries.
   */
  private TaxService taxService;
  private ItemCategoryService itemCategoryService;
  private ItemService itemService;
  private MeasureUnitService measureUnitService;

  private EnterpriseService enterpriseService;

  @Autowired
  public void setTaxService(TaxService taxService) {
    this.taxService = taxService;
  }

  @Autowired
  public void setItemCategoryService(ItemCategoryService itemCategoryService) {
    this.itemCategoryService = itemCategoryService;
  }

  @Autowired
  public void setItemService(ItemService itemService) {
    this.itemService = itemService;
  }

  @Autowired
  public void setMeasureUnitService(MeasureUnitService measureUnitService) {
    this.measureUnitService = measureUnitService;
  }

  @Autowired
  public void setEnterpriseService(EnterpriseService enterpriseService) {
    this.enterpriseService = enterpriseService;
  }

  @Override
  public String getTypeName() {
    // The fully qualified class name, written as the "type" field of every message that
    // intermediateMessage builds.
    return Item.class.getName();
  }

  @Override
  public Item deserializeMessage(Map<String, Object> deserializedMessage) {
    // "uuid" must hold a String in UUID form: a non-String value fails the cast, null makes
    // fromString throw NullPointerException, and malformed text throws IllegalArgumentException.
    UUID uuid = UUID.fromString((String) deserializedMessage.get("uuid"));

    // Looking up by uuid first means a repeated message for the same uuid updates one item instead
    // of creating a second.
    Item rootItem = itemService.get(uuid.toString()).orElse(null);

    if (rootItem == null) {
      rootItem = new Item();
      rootItem.setUuid(uuid);
    }

    // These fields are copied without a containsKey check, so a key missing from the message sets
    // the field to null on a reused item.
    rootItem.setDescription((String) deserializedMessage.get("description"));
    rootItem.setSatKey((String) deserializedMessage.get("satKey"));
    rootItem.setAccountingKey((String) deserializedMessage.get("accountingKey"));
    rootItem.setUnitKey((String) deserializedMessage.get("unitKey"));

    rootItem.setTaxesIncluded((Boolean) deserializedMessage.get("taxesIncluded"));

    // userService is inherited from BaseSerializer. owner and category go through hidrateObject,
    // while iva, ieps and measureUnit go through softHydrateObject, which also receives the target
    // class.
    rootItem.setOwner((User) hidrateObject("owner", this.userService, deserializedMessage));
    rootItem.setIva((Tax) softHydrateObject("iva", taxService, deserializedMessage, Tax.class));
    rootItem.setIeps((Tax) softHydrateObject("ieps", taxService, deserializedMessage, Tax.class));

    rootItem.setCategory((ItemCategory) hidrateObject("category", itemCategoryService, deserializedMessage));
    rootItem.setDelete((Boolean) deserializedMessage.get("delete"));

    rootItem.setAudit(getAuditObject(deserializedMessage));

    rootItem.setColor((String) deserializedMessage.get("color"));
    rootItem.setImage((String) deserializedMessage.get("image"));

    // itemType, isInventoriable and isElaborated are only written when their key is present, so an
    // absent key keeps a reused item's value. valueOf needs the exact constant name and throws
    // IllegalArgumentException for any other text.
    if (deserializedMessage.containsKey("itemType")) {
      rootItem.setItemType(ItemType.valueOf((String) deserializedMessage.get("itemType")));
    }

    rootItem.setMeasureUnit(
        (MeasureUnit) softHydrateObject("measureUnit", measureUnitService, deserializedMessage, MeasureUnit.class));

    if (deserializedMessage.containsKey("isInventoriable")) {
      rootItem.setIsInventoriable((Boolean) deserializedMessage.get("isInventoriable"));
    }

    if (deserializedMessage.containsKey("isElaborated")) {
      rootItem.setIsElaborated((Boolean) deserializedMessage.get("isElaborated"));
    }

    rootItem.setMinStock(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("minStock")));
    rootItem.setMaxStock(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("maxStock")));

    // Each entry is passed to appendCatalog instead of replacing the whole list as the other
    // serializers do. What happens to entries a reused item already has therefore depends on
    // appendCatalog.
    if (deserializedMessage.containsKey("catalog")) {
      List<Map<String, Object>> catalogs = (List<Map<String, Object>>) deserializedMessage.get("catalog");

      for (Map<String, Object> catalog : catalogs) {
        ItemsCatalog itemCatalog = new ItemsCatalog();
        // Every catalog entry needs uuid and entityUuid strings, and its enterprise is resolved
        // from the entry map itself, not from the top-level message.
        itemCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
        itemCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));

        itemCatalog.setEnterprise(
            (Enterprise) hidrateObject("enterprise", this.enterpriseService, catalog));

        rootItem.appendCatalog(itemCatalog);
      }
    }

    return rootItem;
  }

  @Override
  public Boolean saveDeserializedObject(Item item) {
    // Returns true whenever the service call returns, so a failure shows up only as an exception.
    this.itemService.saveObjectFromMessage(item);
    return true;
  }

  @Override
  public Map<String, Object> intermediateMessage(Item item, MessageAction messageAction, UUID uuid) {
    // The keys written here match the ones deserializeMessage reads.
    Map<String, Object> itemCreatedObject = new HashMap<>();

    itemCreatedObject.put("messageUUID", uuid.toString());
    itemCreatedObject.put("type", getTypeName());
    itemCreatedObject.put("messageAction", messageAction.name());

    itemCreatedObject.put("uuid", item.getUuid());

    itemCreatedObject.put("description", item.getDescription());
    itemCreatedObject.put("satKey", item.getSatKey());
    itemCreatedObject.put("accountingKey", item.getAccountingKey());
    itemCreatedObject.put("unitKey", item.getUnitKey());

    // isInventoriable is left out when it is null, so a receiver's containsKey check keeps its own
    // value. isElaborated is always put, so a null one is written through on the receiving side.
    itemCreatedObject.put("taxesIncluded", item.isTaxesIncluded());

    addIdFromObject(itemCreatedObject, item.getOwner(), "owner", User.class);
    addIdFromObject(itemCreatedObject, item.getIva(), "iva", Tax.class);
    addIdFromObject(itemCreatedObject, item.getIeps(), "ieps", Tax.class);
    addIdFromObject(itemCreatedObject, item.getCategory(), "category", ItemCategory.class);

    itemCreatedObject.put("delete", item.getDelete());

    // Audit is nested as its map representation and omitted when absent.
    if (item.getAudit() != null) {
      itemCreatedObject.put("audit", item.getAudit().getMapRepresentation());
    }

    itemCreatedObject.put("color", item.getColor());
    itemCreatedObject.put("image", item.getImage());

    itemCreatedObject.put("itemType", item.getItemType());
    addIdFromObject(itemCreatedObject, item.getMeasureUnit(), "measureUnit", MeasureUnit.class);

    if (item.getIsInventoriable() != null) {
      itemCreatedObject.put("isInventoriable", item.getIsInventoriable());
    }

    itemCreatedObject.put("minStock", item.getMinStock());
    itemCreatedObject.put("maxStock", item.getMaxStock());

    itemCreatedObject.put("isElaborated", item.getIsElaborated());

    // A null or empty catalog leaves out the key entirely, so the receiver skips all of its
    // catalog handling.
    if (item.getCatalog() != null && !item.getCatalog().isEmpty()) {
      List<Map<String, Object>> catalogs = new ArrayList<>();

      for (ItemsCatalog catalog : item.getCatalog()) {
        Map<String, Object> data = new HashMap<>();
        data.put("uuid", catalog.getUuid());
        data.put("entityUuid", catalog.getEntityUuid());

        addIdFromObject(data, catalog.getEnterprise(), "enterprise", Enterprise.class);

        catalogs.add(data);
      }

      itemCreatedObject.put("catalog", catalogs);
    }

    return itemCreatedObject;
  }

}
