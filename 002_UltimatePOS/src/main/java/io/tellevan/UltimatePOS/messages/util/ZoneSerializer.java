/*
 * Converts a Zone, with its owner, audit data and list of zone catalog entries, to a message map
 * and back, and saves it through ZoneService.save. Each catalog entry travels as a nested map of
 * its uuid, entityUuid and enterprise id, and deserializeMessage rebuilds one new ZoneCatalog per
 * map. Like WaiterTipAccountSerializer, it creates a fresh Zone on every read instead of loading
 * the stored one.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.ZoneCatalog;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.ZoneService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZoneSerializer extends BaseSerializer<Zone> implements DomainObjectSerializer<Zone> {


    private ZoneService zoneService;
    private EnterpriseService enterpriseService;

    @Autowired
    public void setZoneService(ZoneService zoneService) {
        this.zoneService = zoneService;
    }

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Override
    public Zone deserializeMessage(Map<String, Object> deserializedMessage) {
        Zone zone = new Zone();
        zone.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        zone.setName((String) deserializedMessage.get("name"));
        // The audit map written by intermediateMessage is turned back into an object by
        // getAuditObject. The owner uses softHydrateObject with User.class, like the withdrawal
        // supervisor.
        zone.setAudit(getAuditObject(deserializedMessage));
        zone.setOwner((User) softHydrateObject("owner", userService, deserializedMessage, User.class));
        // "catalog" is present only when the sender had a non-empty list, so a zone with no
        // catalog arrives with its catalog left unset. The order of the entries in the list is
        // kept.
        if (deserializedMessage.containsKey("catalog")) {
            List<Map<String, Object>> catalogs = (List<Map<String, Object>>) deserializedMessage.get("catalog");
            List<ZoneCatalog> catalogList = new ArrayList<>();
            for (Map<String, Object> catalog : catalogs) {
                ZoneCatalog zoneCatalog = new ZoneCatalog();
                // Both ids are cast to String before parsing, so each nested map must carry them
                // as text or a ClassCastException is thrown.
                zoneCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
                zoneCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));
                zoneCatalog.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService, catalog));
                catalogList.add(zoneCatalog);
            }
            zone.setCatalog(catalogList);
        }

        return zone;
    }

    @Override
    public Boolean saveDeserializedObject(Zone object) {
        zoneService.save(object);
        return true;
    }

    @Override
    public String getTypeName() {
        return Zone.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(Zone object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        message.put("name", object.getName());
        // Audit is optional: when it is null the key is left out rather than written as null.
        if (object.getAudit() != null) {
            message.put("audit", object.getAudit().getMapRepresentation());
        }
        addIdFromObject(message, object.getOwner(), "owner", User.class);
        if (object.getCatalog() != null && !object.getCatalog().isEmpty()) {
            List<Map<String, Object>> catalogs = new ArrayList<>();
            for (ZoneCatalog catalog : object.getCatalog()) {
                Map<String, Object> data = new HashMap<>();
                // The catalog ids are put in as UUID objects, not text, unlike the top-level uuid
                // above.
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
