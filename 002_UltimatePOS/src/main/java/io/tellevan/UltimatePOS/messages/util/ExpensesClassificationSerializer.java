/*
 * Converts an ExpensesClassification to and from a map and stores the rebuilt object through the
 * service's saveObjectFromMessage. intermediateMessage writes scalar fields, the owner link, the
 * audit's map form when present, and each catalog entry as a small map with its own uuid, entity
 * uuid and enterprise link. deserializeMessage reads the same keys back. It resolves the owner and
 * enterprise links through hidrateObject and rebuilds the audit with getAuditObject.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.ExpensesClassificationCatalog;
import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ExpensesClassificationService;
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
public class ExpensesClassificationSerializer extends BaseSerializer<ExpensesClassification> implements DomainObjectSerializer<ExpensesClassification>{
    
    private ExpensesClassificationService expensesClassificationService;
    private EnterpriseService enterpriseService;

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }
    
    @Autowired
    public void setExpensesClassificationService(ExpensesClassificationService expensesClassificationService) {
        this.expensesClassificationService = expensesClassificationService;
    }
    
    /**
     * Builds an unsaved object; uuid must be present and well formed or UUID.fromString throws.
     */
    @Override
    public ExpensesClassification deserializeMessage(Map<String, Object> deserializedMessage) {
        ExpensesClassification expensesClassification = new ExpensesClassification();
        expensesClassification.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        expensesClassification.setName((String) deserializedMessage.get("name"));
        expensesClassification.setKey((String) deserializedMessage.get("key"));
        expensesClassification.setDescription((String) deserializedMessage.get("description"));
        // Owner is resolved through the userService inherited from BaseSerializer.
        expensesClassification.setOwner((User) hidrateObject("owner", userService, deserializedMessage));  
        expensesClassification.setAudit(getAuditObject(deserializedMessage));
        expensesClassification.setDelete((Boolean) deserializedMessage.get("delete"));
        // The catalog is replaced as a whole, and only when the key is present; otherwise the new
        // object keeps whatever catalog it starts with. Each entry needs uuid and entityUuid as
        // strings.
        if(deserializedMessage.containsKey("catalog")){
            List<Map<String,Object>> catalogs = (List<Map<String,Object>>) deserializedMessage.get("catalog");
            List<ExpensesClassificationCatalog> catalogList = new ArrayList<>();
            for (Map<String, Object> catalog : catalogs) {
                ExpensesClassificationCatalog expClassificationCatalog = new ExpensesClassificationCatalog();
                expClassificationCatalog.setUuid(UUID.fromString((String)catalog.get("uuid")));
                expClassificationCatalog.setEntityUuid(UUID.fromString((String)catalog.get("entityUuid")));
                // The enterprise is looked up in the entry's own map, not in the outer message.
                expClassificationCatalog.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService,catalog));
                catalogList.add(expClassificationCatalog);
            }
            expensesClassification.setCatalog(catalogList);
        }
        return expensesClassification;
    }

    /**
     * Delegates to saveObjectFromMessage rather than a plain save, and returns true once that
     * returns; exceptions propagate.
     */
    @Override
    public Boolean saveDeserializedObject(ExpensesClassification object) {
        expensesClassificationService.saveObjectFromMessage(object);
        return true;
    }

    /**
     * intermediateMessage also uses this for the type key, so a subclass instance is labelled
     * ExpensesClassification.
     */
    @Override
    public String getTypeName() {
        return ExpensesClassification.class.getName();
    }

    /**
     * Requires non-null uuid, messageAction and object uuid; name, key, description and delete go
     * in as they are, null included.
     */
    @Override
    public Map<String, Object> intermediateMessage(ExpensesClassification object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        message.put("name", object.getName());
        message.put("key", object.getKey());
        message.put("description", object.getDescription());
        message.put("delete", object.getDelete());
        addIdFromObject(message,object.getOwner(),"owner",User.class);
        // Audit is sent as its map representation and left out when null.
        if(object.getAudit() != null)
            message.put("audit", object.getAudit().getMapRepresentation());
        // The catalog key is written only for a non-empty catalog, so a null catalog and an empty
        // one both decode without touching the catalog.
        if(object.getCatalog() != null && !object.getCatalog().isEmpty()){
            List<Map<String,Object>> catalogs = new ArrayList<>();
            for (ExpensesClassificationCatalog catalog : object.getCatalog()) {
                Map<String,Object> data = new HashMap<>();
                data.put("uuid", catalog.getUuid());
                data.put("entityUuid", catalog.getEntityUuid());
                addIdFromObject(data ,catalog.getEnterprise(),"enterprise",Enterprise.class);
                catalogs.add(data);
            }
            message.put("catalog", catalogs);
        }
            
        return message;
    }
    
}
