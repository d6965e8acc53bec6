/*
 * Converts taxpayer codes to and from message maps, including their list of catalog links to
 * enterprises, and saves received ones through the taxpayer code service. deserializeMessage
 * rebuilds the entity and each catalog entry from nested maps, resolving owner and enterprise
 * references with hidrateObject. intermediateMessage writes the same keys, nests one map per
 * catalog entry and writes the references with addIdFromObject. The owner lookup uses a
 * userService field from the base class, while the enterprise service is injected here.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.TaxpayerCodeCatalog;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.TaxPayerCodeService;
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
public class TaxPayerCodeSerializer extends BaseSerializer<TaxPayerCode> implements DomainObjectSerializer<TaxPayerCode>
{
    private TaxPayerCodeService taxPayerCodeService;
    private EnterpriseService enterpriseService;

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService)
    {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setTaxPayerCodeService(TaxPayerCodeService taxPayerCodeService)
    {
        this.taxPayerCodeService = taxPayerCodeService;
    }

    @Override
    @SuppressWarnings("unchecked")
    public TaxPayerCode deserializeMessage(Map<String, Object> deserializedMessage)
    {
        TaxPayerCode taxPayerCode = new TaxPayerCode();
        taxPayerCode.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        taxPayerCode.setCode((String) deserializedMessage.get("code"));
        taxPayerCode.setEmail((String) deserializedMessage.get("email"));
        taxPayerCode.setBusinessName((String) deserializedMessage.get("businessName"));
        // The owner entry is resolved into a User through hidrateObject and the base-class
        // userService.
        taxPayerCode.setOwner((User) hidrateObject("owner",userService, deserializedMessage));
        taxPayerCode.setAudit(getAuditObject(deserializedMessage));
        if (deserializedMessage.containsKey("catalog"))
        {
            // The catalog value must be a list of maps. Each map needs uuid and entityUuid as UUID
            // text, and a missing entry fails in UUID.fromString.
            List<Map<String, Object>> catalogs = (List<Map<String, Object>>) deserializedMessage.get("catalog");
            List<TaxpayerCodeCatalog> catalogList = new ArrayList<>();
            for (Map<String, Object> catalog : catalogs)
            {
                TaxpayerCodeCatalog taxpayerCodeCatalog = new TaxpayerCodeCatalog();
                taxpayerCodeCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
                taxpayerCodeCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));
                taxpayerCodeCatalog.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService, catalog));
                catalogList.add(taxpayerCodeCatalog);
            }
            // When the catalog key is absent, the catalog is not set and keeps whatever default a
            // new TaxPayerCode has.
            taxPayerCode.setCatalog(catalogList);
        }

        return taxPayerCode;
    }

    @Override
    public Boolean saveDeserializedObject(TaxPayerCode object)
    {
        taxPayerCodeService.saveObjectFromMessage(object);
        // Returns TRUE once the service returns; exceptions propagate to the caller.
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName()
    {
        return TaxPayerCode.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(TaxPayerCode object,MessageAction messageAction, UUID uuid)
    {
        Map<String, Object> map  = new HashMap<>();
        map.put("messageUUID", uuid.toString()); //Message UUID
        map.put("type", getTypeName());
        map.put("messageAction", messageAction.name());

        map.put("uuid", object.getUuid());
        map.put("code", object.getCode());
        map.put("email", object.getEmail());
        map.put("businessName", object.getBusinessName());
        if (object.getAudit() != null)
            map.put( "audit", object.getAudit().getMapRepresentation());
        addIdFromObject(map, object.getOwner(),"owner",User.class);
        // A null or empty catalog writes no catalog key, so the receiver leaves the catalog unset
        // rather than setting an empty list.
        if (object.getCatalog() != null && !object.getCatalog().isEmpty())
        {
            List<Map<String,Object>> catalogs = new ArrayList<>();
            List<TaxpayerCodeCatalog> catalogList = object.getCatalog();
            for ( TaxpayerCodeCatalog catalog : catalogList)
            {
                Map<String,Object> data = new HashMap<>();
                data.put("uuid",catalog.getUuid());
                data.put("entityUuid",catalog.getEntityUuid());
                // Each entry's enterprise reference is written the same way as the owner, for
                // hidrateObject to resolve on receipt.
                addIdFromObject(data,catalog.getEnterprise(),"enterprise", Enterprise.class);
                catalogs.add(data);
            }
            map.put("catalog",catalogs);
        }

        return map;
    }

}
