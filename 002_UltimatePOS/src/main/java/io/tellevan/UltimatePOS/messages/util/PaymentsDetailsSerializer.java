/*
 * Maps a PaymentsDetails record to and from a message map and saves it through
 * PaymentDetailsService. The record holds income and outcome amounts and links to its creator,
 * payment, credit-sale payment and client balance. Each field is written and read only when
 * non-null, and reading always builds a fresh object. Each linked record is written with
 * addIdFromObject and resolved with hidrateObject using the service for its type, so the key names
 * must agree between the two methods.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentsDetails;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ClientPaymentBalanceService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PaymentDetailsService;
import io.tellevan.UltimatePOS.service.PaymentService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaymentsDetailsSerializer extends BaseSerializer<PaymentsDetails> implements DomainObjectSerializer<PaymentsDetails> {

    private PaymentDetailsService paymentDetailsService;
    private PaymentService paymentService;
    private OperationService operationService;
    /**
     * Resolves the "balance" link during deserialization.
     */
    private ClientPaymentBalanceService clientPaymentBalanceService;

    @Autowired
    public void setPaymentDetailsService(PaymentDetailsService paymentDetailsService) {
        this.paymentDetailsService = paymentDetailsService;
    }

    @Autowired
    public void setPaymentService(PaymentService paymentService) {
        this.paymentService = paymentService;
    }

    @Autowired
    public void setBalanceService(ClientPaymentBalanceService clientPaymentBalanceService) {
        this.clientPaymentBalanceService = clientPaymentBalanceService;
    }

    @Autowired
    public void setPaymentDetailsService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Override
    public PaymentsDetails deserializeMessage(Map<String, Object> deserializedMessage) {
        PaymentsDetails pd = new PaymentsDetails();

        if (Objects.nonNull(deserializedMessage.get("uuid"))) {
            pd.setUuid(UUID.fromString(((String)deserializedMessage.get("uuid"))));
        }
        if (Objects.nonNull(deserializedMessage.get("created_on"))) {
            // The value must arrive as a Long of epoch milliseconds for the primitive (long) cast
            // and the Date constructor to work.
            pd.setCreated_on(new Date((long)deserializedMessage.get("created_on")));
        }
        if (Objects.nonNull(deserializedMessage.get("income"))) {
            pd.setIncome(SerializerUtils.parseObjectIntoBigDecimal( deserializedMessage.get("income")));
        }
        if (Objects.nonNull(deserializedMessage.get("outcome"))) {
            pd.setOutcome(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("outcome")));
        }
        if (Objects.nonNull(deserializedMessage.get("isFromCanceled"))) {
            // The primitive cast unboxes a Boolean from the map; any other value type throws
            // ClassCastException.
            pd.setIsFromCanceled((boolean)deserializedMessage.get("isFromCanceled"));
        }
        if (Objects.nonNull(deserializedMessage.get("created_by"))) {
            // The creator is resolved with the userService inherited from BaseSerializer.
            pd.setCreated_by((User) hidrateObject("created_by", userService, deserializedMessage));
        }
        if (Objects.nonNull(deserializedMessage.get("payment"))) {
            pd.setPayment((Payment) hidrateObject("payment", paymentService, deserializedMessage));
        }
        if (Objects.nonNull(deserializedMessage.get("creditPayment"))) {
            // Resolved through OperationService and then cast to CreditSalePayment, so the
            // operation found must be of that subtype or the cast throws ClassCastException.
            pd.setCreditPayment((CreditSalePayment) hidrateObject("creditPayment", operationService, deserializedMessage));
        }
        if (Objects.nonNull(deserializedMessage.get("balance"))) {
            // The balance is resolved through ClientPaymentBalanceService.
            pd.setBalance((ClientPaymentBalance) hidrateObject("balance", clientPaymentBalanceService, deserializedMessage));
        }
        return pd;
    }

    @Override
    public Boolean saveDeserializedObject(PaymentsDetails object) {
        // Persists the record as built, with no existence check, and always returns TRUE.
        paymentDetailsService.save(object);
        return Boolean.TRUE;
    }

    @Override
    public String getTypeName() {
        return PaymentsDetails.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(PaymentsDetails object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();

        SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, getTypeName());
        // The uuid is required: a null uuid throws NullPointerException before any optional field
        // is written.
        message.put("uuid", object.getUuid().toString());

        if (Objects.nonNull(object.getCreated_on()))
            message.put("created_on", object.getCreated_on());
        if (Objects.nonNull(object.getIncome()))
            message.put("income", object.getIncome());
        if (Objects.nonNull(object.getOutcome()))
            message.put("outcome", object.getOutcome());
        if (Objects.nonNull(object.getIsFromCanceled()))
            message.put("isFromCanceled", object.getIsFromCanceled());
        if (Objects.nonNull(object.getCreated_by()))
            addIdFromObject(message, object.getCreated_by(), "created_by", User.class);
        if (Objects.nonNull(object.getPayment()))
            addIdFromObject(message, object.getPayment(), "payment", Payment.class);
        // Written with the CreditSalePayment class, matching the cast that deserializeMessage
        // applies to the resolved object.
        if (Objects.nonNull(object.getCreditPayment()))
            addIdFromObject(message, object.getCreditPayment(), "creditPayment", CreditSalePayment.class);
        if (Objects.nonNull(object.getBalance()))
            addIdFromObject(message, object.getBalance(), "balance", ClientPaymentBalance.class);

        return message;
    }
}
