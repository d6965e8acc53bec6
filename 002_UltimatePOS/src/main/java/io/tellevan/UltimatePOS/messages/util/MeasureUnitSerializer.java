/*
 * Converts MeasureUnit entities to and from flat Map messages. deserializeMessage reuses the
 * stored unit with the message's uuid, or creates one, then overwrites code, name, satCode, owner
 * and delete, and replaces the catalog when one is sent. saveDeserializedObject passes the result
 * to MeasureUnitService. intermediateMessage writes the header, the fields, the owner as an id and
 * the catalog entries with their enterprise ids.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.MeasureUnitCatalog;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.MeasureUnitService;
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
public class MeasureUnitSerializer extends BaseSerializer<MeasureUnit> implements DomainObjectSerializer<MeasureUnit> {

  private MeasureUnitService measureUnitService;
  private EnterpriseService enterpriseService;

  @Autowired
  public void setMeasureUnitService(MeasureUnitService measureUnitService) {
    this.measureUnitService = measureUnitService;
  }

  @Autowired
  public void setEnterpriseService(EnterpriseService enterpriseService) {
    this.enterpriseService = enterpriseService;
  }

  @Override
  public MeasureUnit deserializeMessage(Map<String, Object> deserializedMessage) {
    // Same lookup-or-create step as for items, so a repeated uuid updates one stored unit. "uuid"
    // must be a String in UUID form.
    UUID uuid = UUID.fromString((String) deserializedMessage.get("uuid"));
    MeasureUnit measureUnit = this.measureUnitService.get(uuid.toString()).orElse(null);

    if (measureUnit == null) {
      measureUnit = new MeasureUnit();
      measureUnit.setUuid(uuid);
    }

    // Copied without containsKey checks, so missing keys null out the fields of a reused unit.
    measureUnit.setCode((String) deserializedMessage.get("code"));
    measureUnit.setName((String) deserializedMessage.get("name"));
    measureUnit.setSatCode((String) deserializedMessage.get("satCode"));

    // userService is inherited from BaseSerializer.
    measureUnit.setOwner((User) hidrateObject("owner", this.userService, deserializedMessage));
    measureUnit.setDelete((Boolean) deserializedMessage.get("delete"));

    // When the key is present, the whole catalog is replaced by a freshly built list. When it is
    // absent, a reused unit keeps its existing catalog.
    if (deserializedMessage.containsKey("catalog")) {
      List<Map<String, Object>> catalogs = (List<Map<String, Object>>) deserializedMessage.get("catalog");

      List<MeasureUnitCatalog> catalogList = new ArrayList<>();
      for (Map<String, Object> catalog : catalogs) {
        MeasureUnitCatalog measureUnitCatalog = new MeasureUnitCatalog();
        // Each entry needs uuid and entityUuid strings, and its enterprise is resolved from that
        // entry's own map.
        measureUnitCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
        measureUnitCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));

        measureUnitCatalog.setEnterprise(
            (Enterprise) hidrateObject("enterprise", this.enterpriseService, catalog));

        catalogList.add(measureUnitCatalog);
      }
      measureUnit.setCatalog(catalogList);
    }

    return measureUnit;
  }

  @Override
  public Boolean saveDeserializedObject(MeasureUnit measureUnit) {
    this.measureUnitService.saveObjectFromMessage(measureUnit);
    // Returns true whenever the service call returns.
    return true;
  }

  @Override
  public String getTypeName() {
    return MeasureUnit.class.getName();
  }

  @Override
  public Map<String, Object> intermediateMessage(MeasureUnit measureUnit, MessageAction messageAction, UUID uuid) {
    Map<String, Object> message = new HashMap<>();

    // messageUUID is stored as the UUID object here, whereas ItemSerializer stores its string
    // form.
    message.put("messageUUID", uuid);
    message.put("type", getTypeName());
    message.put("messageAction", messageAction.name());

    message.put("uuid", measureUnit.getUuid());
    message.put("code", measureUnit.getCode());
    message.put("name", measureUnit.getName());
    message.put("satCode", measureUnit.getSatCode());

    addIdFromObject(message, measureUnit.getOwner(), "owner", User.class);
    message.put("delete", measureUnit.getDelete());

    // A null or empty catalog leaves out the key, so on the receiving side an existing unit keeps
    // whatever catalog it already has.
    if (measureUnit.getCatalog() != null && !measureUnit.getCatalog().isEmpty()) {
      List<Map<String, Object>> catalogs = new ArrayList<>();

      for (MeasureUnitCatalog catalog : measureUnit.getCatalog()) {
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
