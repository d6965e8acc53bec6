/*
 * Converts Modifier entities to and from flat Map messages. Unlike the item and measure-unit
 * serializers, deserializeMessage always builds a new Modifier from the message, without looking
 * up a stored one, and reads the flag under "deleted". saveDeserializedObject passes it to
 * ModifierService. intermediateMessage writes the header, the fields, the owner id and any catalog
 * entries with their enterprise ids.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.ModifierCatalog;
import io.tellevan.UltimatePOS.domain.Modifier;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ModifierService;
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
public class ModifierSerializer extends BaseSerializer<Modifier> implements DomainObjectSerializer<Modifier> {

  private ModifierService modifierService;
  private EnterpriseService enterpriseService;

  @Autowired
  public void setEnterpriseService(EnterpriseService enterpriseService) {
    this.enterpriseService = enterpriseService;
  }

  @Autowired
  public void setModifierService(ModifierService modifierService) {
    this.modifierService = modifierService;
  }

  @Override
  public Modifier deserializeMessage(Map<String, Object> deserializedMessage) {
    // A fresh object every time, so whether a save updates an existing modifier is up to
    // saveObjectFromMessage.
    Modifier modifier = new Modifier();

    // "uuid" must be a String in UUID form, or fromString or the cast throws.
    modifier.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
    modifier.setCode((String) deserializedMessage.get("code"));
    modifier.setDeleted((Boolean) deserializedMessage.get("deleted"));
    modifier.setDescription((String) deserializedMessage.get("description"));
    // userService is inherited from BaseSerializer.
    modifier.setOwner((User) hidrateObject("owner", this.userService, deserializedMessage));

    if (deserializedMessage.containsKey("catalog")) {
      // The catalog is replaced as a whole when the key is present; each entry needs uuid and
      // entityUuid strings.
      List<Map<String, Object>> catalogs = (List<Map<String, Object>>) deserializedMessage.get("catalog");

      List<ModifierCatalog> catalogList = new ArrayList<>();
      for (Map<String, Object> catalog : catalogs) {
        ModifierCatalog modifierCatalog = new ModifierCatalog();
        modifierCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
        modifierCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));

        modifierCatalog.setEnterprise(
            (Enterprise) hidrateObject("enterprise", this.enterpriseService, catalog));

        catalogList.add(modifierCatalog);
      }

      modifier.setCatalog(catalogList);
    }

    return modifier;
  }

  @Override
  public Boolean saveDeserializedObject(Modifier object) {
    // Returns true whenever the service call returns.
    this.modifierService.saveObjectFromMessage(object);
    return true;
  }

  @Override
  public String getTypeName() {
    return Modifier.class.getName();
  }

  @Override
  public Map<String, Object> intermediateMessage(Modifier object, MessageAction messageAction, UUID uuid) {
    Map<String, Object> message = new HashMap<>();

    message.put("messageUUID", uuid.toString());
    message.put("type", getTypeName());
    // The enum constant itself is stored here, whereas the other serializers store
    // messageAction.name().
    message.put("messageAction", messageAction);

    message.put("uuid", object.getUuid());
    message.put("code", object.getCode());
    message.put("description", object.getDescription());
    message.put("deleted", object.getDeleted());

    addIdFromObject(message, object.getOwner(), "owner", User.class);

    // The catalog key is left out when the list is null or empty, so the reader's containsKey
    // check skips catalog handling.
    if (object.getCatalog() != null && !object.getCatalog().isEmpty()) {
      List<Map<String, Object>> catalogs = new ArrayList<>();

      for (ModifierCatalog catalog : object.getCatalog()) {
        Map<String, Object> data = new HashMap<>();
        data.put("uuid", catalog.getUuid());
        data.put("entityUuid", catalog.getEntityUuid());

        addIdFromObject(data, catalog.getEnterprise(), "enterprise", Enterprise.class);

        catalogs.add(data);
      }

      message.put("catalog", catalogs);
    }

    return message;
  }
}
