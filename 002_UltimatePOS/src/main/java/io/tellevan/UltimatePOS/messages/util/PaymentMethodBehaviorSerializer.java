/*
 * Maps a PaymentMethodBehavior to and from a flat message of uuid, code and description, and saves
 * it through PaymentMethodBehaviorService. deserializeMessage updates the stored record with that
 * uuid when one exists. Otherwise it creates a new record carrying the sender's uuid, so the same
 * uuid on both sides names the same record.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;
import io.tellevan.UltimatePOS.service.PaymentMethodBehaviorService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaymentMethodBehaviorSerializer extends BaseSerializer<PaymentMethodBehavior> implements DomainObjectSerializer<PaymentMethodBehavior> {

    private PaymentMethodBehaviorService paymentMethodBehaviorService;

    @Autowired
    public void setPaymentMethodBehaviorService(PaymentMethodBehaviorService paymentMethodBehaviorService) {
        this.paymentMethodBehaviorService = paymentMethodBehaviorService;
    }

    @Override
    public PaymentMethodBehavior deserializeMessage(Map<String, Object> deserializedMessage) {
        // UUID.fromString throws IllegalArgumentException for a malformed id, and
        // NullPointerException when "uuid" is absent, before any lookup happens.
        UUID uuid = UUID.fromString((String) deserializedMessage.get("uuid"));

        PaymentMethodBehavior paymentMethodBehavior = paymentMethodBehaviorService.get(uuid.toString()).orElse(null);
        if (paymentMethodBehavior == null) {
            paymentMethodBehavior = new PaymentMethodBehavior();
            paymentMethodBehavior.setUuid(uuid);
        }

        // Code and description are overwritten without checks, so a missing key sets the field to
        // null even on an existing record.
        paymentMethodBehavior.setCode((String) deserializedMessage.get("code"));
        paymentMethodBehavior.setDescription((String) deserializedMessage.get("description"));

        return paymentMethodBehavior;
    }

    @Override
    public Boolean saveDeserializedObject(PaymentMethodBehavior object) {
        paymentMethodBehaviorService.saveObjectFromMessage(object);
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return PaymentMethodBehavior.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(PaymentMethodBehavior paymentMethodBehavior, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid);
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        // deserializeMessage casts "uuid" to String, so this UUID must reach the reader in text
        // form.
        message.put("uuid", paymentMethodBehavior.getUuid());
        message.put("code", paymentMethodBehavior.getCode());
        message.put("description", paymentMethodBehavior.getDescription());
        return message;
    }
}
