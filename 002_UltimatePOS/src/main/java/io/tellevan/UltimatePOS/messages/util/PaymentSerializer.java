/*
 * Maps a Payment to and from a message map and saves it through PaymentService. Both directions
 * skip nulls: a field is written only when set, and read only when its key holds a non-null value.
 * deserializeMessage always builds a fresh Payment rather than loading a stored one, so fields
 * absent from the message stay at the new object's defaults when it is saved.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentStatus;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.PaymentService;
import io.tellevan.UltimatePOS.service.ThirdPartieService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaymentSerializer extends BaseSerializer<Payment> implements DomainObjectSerializer<Payment> {

    private PaymentService paymentService;
    private ThirdPartieService thirdPartieService;


    @Autowired
    public void setPaymentService(PaymentService paymentService) {
        this.paymentService = paymentService;
    }

    @Autowired
    public void setThirdPartieService(ThirdPartieService thirdPartieService) {
        this.thirdPartieService = thirdPartieService;
    }

    @Override
    public Payment deserializeMessage(Map<String, Object> deserializedMessage) {
        Payment payment = new Payment();

        if (Objects.nonNull(deserializedMessage.get("uuid"))) {
            payment.setUuid(UUID.fromString(((String)deserializedMessage.get("uuid"))));
        }
        if (Objects.nonNull(deserializedMessage.get("total"))) {
            // Amounts are converted from the raw map value by
            // SerializerUtils.parseObjectIntoBigDecimal; intermediateMessage puts them in as
            // BigDecimal objects.
            payment.setTotal(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("total")));
        }
        if (Objects.nonNull(deserializedMessage.get("operation_date"))) {
            // intermediateMessage writes the date as its toString text, and
            // SerializerUtils.parseObjectIntoLocalDateTime reads it back here.
            payment.setOperationDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("operation_date")));
        }
        if (Objects.nonNull(deserializedMessage.get("income"))) {
            payment.setIncome(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("income")));
        }
        if (Objects.nonNull(deserializedMessage.get("outcome"))) {
            payment.setOutcome(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("outcome")));
        }
        if (Objects.nonNull(deserializedMessage.get("dtype"))) {
            // The status travels under the key "dtype" and must exactly match a PaymentStatus
            // constant name, or valueOf throws IllegalArgumentException. The String cast means the
            // enum put in by intermediateMessage must arrive as its name.
            payment.setStatus(PaymentStatus.valueOf(((String)deserializedMessage.get("dtype"))));
        }
        if (Objects.nonNull(deserializedMessage.get("account"))) {
            // The account and the payment method are kept as bare UUIDs, not resolved into
            // objects.
            payment.setAccount(UUID.fromString(((String)deserializedMessage.get("account"))));
        }
        if (Objects.nonNull(deserializedMessage.get("reference"))) {
            payment.setReference((String) deserializedMessage.get("reference"));
        }
        if (Objects.nonNull(deserializedMessage.get("paymentMethod"))) {
            payment.setPaymentMethod(UUID.fromString(((String)deserializedMessage.get("paymentMethod"))));
        }
        if (Objects.nonNull(deserializedMessage.get("client"))) {
            // The client is the only reference resolved through hidrateObject, using
            // ThirdPartieService.
            payment.setClient((ThirdPartie) hidrateObject("client", thirdPartieService, deserializedMessage));
        }
        if (Objects.nonNull(deserializedMessage.get("audit"))) {
            // The presence check is on "audit", but getAuditObject is handed the whole message.
            payment.setAudit(getAuditObject(deserializedMessage));
        }
        return payment;
    }

    @Override
    public Boolean saveDeserializedObject(Payment object) {
        paymentService.save(object);
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return Payment.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(Payment object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();

        // SerializerUtils.setDefaultsToMessage receives the action, the message id and the type
        // name, in place of the per-key puts used by the payment-method serializers.
        SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, getTypeName());
        // The uuid is written unconditionally, so a Payment without one throws
        // NullPointerException here. Every other field is optional.
        message.put("uuid", object.getUuid().toString());

        if (Objects.nonNull(object.getTotal()))
            message.put("total", object.getTotal());
        if (Objects.nonNull(object.getOperationDate()))
            message.put("operation_date", object.getOperationDate().toString());
        if (Objects.nonNull(object.getIncome()))
            message.put("income", object.getIncome());
        if (Objects.nonNull(object.getOutcome()))
            message.put("outcome", object.getOutcome());
        if (Objects.nonNull(object.getStatus()))
            message.put("dtype", object.getStatus());
        if (Objects.nonNull(object.getAccount()))
            message.put("account", object.getAccount().toString());
        if (Objects.nonNull(object.getAudit()))
            message.put("audit", object.getAudit().getMapRepresentation());
        if (Objects.nonNull(object.getReference()))
            message.put("reference", object.getReference());
        if (Objects.nonNull(object.getPaymentMethod()))
            message.put("paymentMethod", object.getPaymentMethod());
        if (Objects.nonNull(object.getClient()))
            addIdFromObject(message, object.getClient(), "client", ThirdPartie.class);

        return message;
    }
}
