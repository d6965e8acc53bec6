/*
 * Maps a PaymentMethod to and from a message map and saves it through PaymentMethodService; the
 * map carries the method's owner, behavior, refund method and per-enterprise catalog entries.
 * Scalar flags are copied directly. References to other records are written under their own keys
 * by the inherited addIdFromObject and read back with hidrateObject, together with the service for
 * that type. Each key name must therefore match in both methods, including the spelling
 * "paymentMethodBahavior". deserializeMessage reuses the stored method with the same uuid when
 * there is one, so applying a message updates it in place.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.PaymentMethodCatalog;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;
import io.tellevan.UltimatePOS.service.PaymentMethodBehaviorService;
import io.tellevan.UltimatePOS.service.PaymentMethodService;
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
public class PaymentMethodSerializer extends BaseSerializer<PaymentMethod> implements DomainObjectSerializer<PaymentMethod> {

    private PaymentMethodService paymentMethodService;
    private PaymentMethodBehaviorService paymentMethodBehaviorService;
    private EnterpriseService enterpriseService;


    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setPaymentMethodService(PaymentMethodService paymentMethodService) {
        this.paymentMethodService = paymentMethodService;
    }

    @Autowired
    public void setPaymentMethodBehaviorService(PaymentMethodBehaviorService paymentMethodBehaviorService) {
        this.paymentMethodBehaviorService = paymentMethodBehaviorService;
    }

    @Override
    public PaymentMethod deserializeMessage(Map<String, Object> deserializedMessage) {
        // A malformed or missing "uuid" throws here, before the lookup.
        UUID uuid = UUID.fromString((String) deserializedMessage.get("uuid"));

        PaymentMethod paymentMethod = paymentMethodService.get(uuid.toString()).orElse(null);
        if (paymentMethod == null) {
            paymentMethod = new PaymentMethod();
            paymentMethod.setUuid(uuid);
        }

        // Every scalar field below is overwritten without null checks, so a missing key yields
        // null. The Boolean casts need real Boolean values, not strings such as "true".
        paymentMethod.setName((String) deserializedMessage.get("name"));
        paymentMethod.setSatCode((String) deserializedMessage.get("satCode"));
        paymentMethod.setIcon((String) deserializedMessage.get("icon"));
        paymentMethod.setDeleted((Boolean) deserializedMessage.get("deleted"));
        // getAuditObject receives the whole message map, not just its "audit" entry.
        paymentMethod.setAudit(getAuditObject(deserializedMessage));
        // userService is inherited from BaseSerializer rather than injected by a setter here.
        paymentMethod.setOwner((User) hidrateObject("owner", userService, deserializedMessage));
        paymentMethod.setPaymentMethodBahavior((PaymentMethodBehavior) hidrateObject("paymentMethodBahavior", paymentMethodBehaviorService, deserializedMessage));
        paymentMethod.setAskReference((Boolean) deserializedMessage.get("askReference"));
        paymentMethod.setAcceptTip((Boolean) deserializedMessage.get("acceptTip"));
        paymentMethod.setMakePoints((Boolean) deserializedMessage.get("makePoints"));
        paymentMethod.setIsBankable((Boolean) deserializedMessage.get("isBankable"));
        paymentMethod.setHasPaymentAsRefund((Boolean) deserializedMessage.get("hasPaymentAsRefund"));
        paymentMethod.setAllowRefund((Boolean) deserializedMessage.get("allowRefund"));
        paymentMethod.setShowAmount((Boolean) deserializedMessage.get("showAmount"));
        // The refund method is resolved with paymentMethodService, the same service that loads
        // this method, because it points to another PaymentMethod.
        paymentMethod.setPaymentAsRefund((PaymentMethod) hidrateObject("paymentAsRefund", paymentMethodService, deserializedMessage));
        // Catalog
        if (deserializedMessage.containsKey("catalog")) {
            List<Map<String, Object>> catalogs = (List<Map<String, Object>>) deserializedMessage.get("catalog");
            List<PaymentMethodCatalog> catalogList = new ArrayList<>();
            for (Map<String, Object> catalog : catalogs) {
                PaymentMethodCatalog paymentMethodCatalog = new PaymentMethodCatalog();
                // Each entry needs string "uuid" and "entityUuid" values. New PaymentMethodCatalog
                // objects are built every time, even when the method already exists.
                paymentMethodCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
                paymentMethodCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));
                // The enterprise key is looked up inside the entry map, not in the top-level
                // message.
                paymentMethodCatalog.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService, catalog));
                catalogList.add(paymentMethodCatalog);
            }
            paymentMethod.setCatalog(catalogList);
        }
        return paymentMethod;
    }

    @Override
    public Boolean saveDeserializedObject(PaymentMethod object) {
        paymentMethodService.saveObjectFromMessage(object);
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return PaymentMethod.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(PaymentMethod paymentMethod, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid);
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", paymentMethod.getUuid());
        message.put("name", paymentMethod.getName());
        message.put("satCode", paymentMethod.getSatCode());
        message.put("icon", paymentMethod.getIcon());
        message.put("deleted", paymentMethod.getDeleted());
        // Owner, behavior and refund method each pass their class to addIdFromObject under the
        // same keys that deserializeMessage reads with hidrateObject.
        addIdFromObject(message, paymentMethod.getOwner(), "owner", User.class);
        if (paymentMethod.getAudit() != null) {
            message.put("audit", paymentMethod.getAudit().getMapRepresentation());
        }
        addIdFromObject(message, paymentMethod.getPaymentMethodBahavior(), "paymentMethodBahavior", PaymentMethodBehavior.class);
        message.put("askReference", paymentMethod.getAskReference());
        message.put("acceptTip", paymentMethod.getAcceptTip());
        message.put("makePoints", paymentMethod.getMakePoints());
        message.put("isBankable", paymentMethod.getIsBankable());
        message.put("hasPaymentAsRefund", paymentMethod.getHasPaymentAsRefund());
        message.put("allowRefund", paymentMethod.getAllowRefund());
        message.put("showAmount", paymentMethod.getShowAmount());
        addIdFromObject(message, paymentMethod.getPaymentAsRefund(), "paymentAsRefund", PaymentMethod.class);
        // The "catalog" key is omitted when the list is null or empty.
        if (paymentMethod.getCatalog() != null && !paymentMethod.getCatalog().isEmpty()) {
            List<Map<String, Object>> catalogs = new ArrayList<>();
            for (PaymentMethodCatalog catalog : paymentMethod.getCatalog()) {
                Map<String, Object> data = new HashMap<>();
                data.put("uuid", catalog.getUuid());
                data.put("entityUuid", catalog.getEntityUuid());
                // The enterprise reference is written inside each entry map, which is where
                // deserializeMessage looks for it.
                addIdFromObject(data, catalog.getEnterprise(), "enterprise", Enterprise.class);
                catalogs.add(data);
            }
            message.put("catalog", catalogs);
        }
        return message;
    }
}
