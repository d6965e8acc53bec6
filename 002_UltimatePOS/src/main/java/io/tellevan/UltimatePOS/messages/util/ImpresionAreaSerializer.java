/*
 * Converts an ImpresionArea, including its list of enterprise catalog entries, to and from a
 * message map. intermediateMessage writes the area's own fields and the owner reference. Only when
 * the catalog is non-empty does it add a "catalog" list of per-entry maps, each holding a uuid, an
 * entity uuid and an enterprise reference. deserializeMessage rebuilds the area and every entry
 * from these maps, resolving the owner and enterprises through hidrateObject, and
 * saveDeserializedObject passes the area to the impresion area service.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.ImpressionAreaCatalog;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;
import io.tellevan.UltimatePOS.impresionArea.service.ImpresionAreaService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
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
public class ImpresionAreaSerializer extends BaseSerializer<ImpresionArea> implements DomainObjectSerializer<ImpresionArea> {
    /**
     * Resolves the enterprise reference inside each catalog entry.
     */
    private EnterpriseService enterpriseService;
    private ImpresionAreaService impresionAreaService;

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setImpresionAreaService(ImpresionAreaService impresionAreaService) {
        this.impresionAreaService = impresionAreaService;
    }

    @Override
    public ImpresionArea deserializeMessage(Map<java.lang.String, Object> deserializedMessage) {
        // The uuid is parsed first and set on a newly built area; no stored area is looked up.
        UUID uuid = UUID.fromString((String)deserializedMessage.get("uuid"));
        ImpresionArea impresionArea = new ImpresionArea();
        impresionArea.setUuid(uuid);
        impresionArea.setName((String)deserializedMessage.get("name"));
        // The owner is resolved through the userService inherited from BaseSerializer.
        impresionArea.setOwner((User) hidrateObject("owner", userService, deserializedMessage));
        // The value is cast directly to Boolean, so the message must carry enabled as a boolean,
        // not as a string.
        impresionArea.setEnabled((Boolean) deserializedMessage.get("enabled"));
        // Without a "catalog" key the catalog is left unset. intermediateMessage omits the key for
        // both a null and an empty list, so both cases arrive here the same way.
        if (deserializedMessage.containsKey("catalog")) {
            // Each element is expected to be a map shaped like the per-entry maps that
            // intermediateMessage builds.
            List<Map<java.lang.String, Object>> catalogs = (List<Map<java.lang.String, Object>>) deserializedMessage.get("catalog");
            List<ImpressionAreaCatalog> catalogList = new ArrayList<>();
            for (Map<java.lang.String, Object> catalog : catalogs) {
                ImpressionAreaCatalog impAreaCatalog = new ImpressionAreaCatalog();
                impAreaCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
                impAreaCatalog.setEntityUuid(UUID.fromString((String)catalog.get("entityUuid")));
                // Each entry's enterprise is resolved from that entry's own map, not from the
                // top-level message.
                impAreaCatalog.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService, catalog));
                catalogList.add(impAreaCatalog);
            }
            impresionArea.setCatalog(catalogList);
        }
        return impresionArea;
    }

    @Override
    public Boolean saveDeserializedObject(ImpresionArea impresionArea) {
        impresionAreaService.saveObjectFromMessage(impresionArea);
        // Returns TRUE once the service call completes.
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return ImpresionArea.class.getName();
    }

    @Override
    public Map<java.lang.String, Object> intermediateMessage(ImpresionArea impresionArea, MessageAction messageAction, UUID uuid) {
        Map<java.lang.String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid);
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", impresionArea.getUuid());
        message.put("name", impresionArea.getName());
        message.put("enabled", impresionArea.getEnabled());
        addIdFromObject(message, impresionArea.getOwner(),"owner", User.class);
        // An empty catalog is skipped entirely instead of being sent as an empty list.
        if (impresionArea.getCatalog() != null && !impresionArea.getCatalog().isEmpty()) {
            List<Map<java.lang.String, Object>> catalogs = new ArrayList<>();
            for (ImpressionAreaCatalog catalog : impresionArea.getCatalog()) {
                Map<java.lang.String, Object> data = new HashMap<>();
                data.put("uuid", catalog.getUuid());
                data.put("entityUuid", catalog.getEntityUuid());
                // The enterprise is written as a reference inside the entry map, matching the
                // per-entry hidrateObject lookup on the receiving side.
                addIdFromObject(data, catalog.getEnterprise(), "enterprise", Enterprise.class);
                catalogs.add(data);
            }
            message.put("catalog", catalogs);
        }
        return message;
    }
}
