/*
 * Converts a waiter's tip account, with its links to a waiter, a payment method description and
 * any withdrawals, to a message map and back, then stores it. Linked entities travel as ids
 * written by addIdFromObject and are read back with hidrateObject through the matching service, so
 * each key name must match on both sides. Unlike WarehouseSerializer, deserializeMessage always
 * builds a new WaiterTipAccount rather than loading a stored one, and saving hands it straight to
 * WaiterTipAccountService.save.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PaymentMethodsDescriptionService;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.WaiterTipAccount;
import io.tellevan.UltimatePOS.user.service.WaiterTipAccountService;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WaiterTipAccountSerializer extends BaseSerializer<WaiterTipAccount> implements DomainObjectSerializer<WaiterTipAccount> {


    @Autowired
    private PaymentMethodsDescriptionService paymentMethodsDescriptionService;
    @Autowired
    private WaiterTipAccountService waiterTipAccountService;
    @Autowired
    private OperationService operationService;

    @Override
    public WaiterTipAccount deserializeMessage(Map<String, Object> deserializedMessage) {
        WaiterTipAccount waiterTipAccount = new WaiterTipAccount();
        waiterTipAccount.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        waiterTipAccount.setAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("amount")));
        waiterTipAccount.setCreated(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("created")));
        waiterTipAccount.setWaiter((User) hidrateObject("waiter", userService, deserializedMessage));
        waiterTipAccount.setPaymentMethodDesc((PaymentMethodsDescription) hidrateObject("paymentMethodDesc", paymentMethodsDescriptionService, deserializedMessage));
        // The key is written only when the sender has at least one withdrawal. An empty or null
        // set therefore arrives as an absent key, and drawals is then left unset rather than
        // emptied.
        if (deserializedMessage.containsKey("drawals")) {
            // The entries are collected into a HashSet, so entries equal by equals and hashCode
            // collapse into one and the list order is not kept.
            Set<Withdrawal> drawals = new HashSet<>();
            for (Map<String, Object> serializedDrawal : (List<Map<String, Object>>) deserializedMessage.get("drawals")) {
                drawals.add((Withdrawal) hidrateObject("drawal", operationService, serializedDrawal));
            }
            waiterTipAccount.setDrawals(drawals);
        }

        return waiterTipAccount;
    }

    @Override
    public Boolean saveDeserializedObject(WaiterTipAccount object) {
        waiterTipAccountService.save(object);
        return true;
    }

    @Override
    public String getTypeName() {
        return WaiterTipAccount.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(WaiterTipAccount object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        SerializerUtils.setDefaultsToMessage(message,messageAction,uuid,getTypeName());
        message.put("uuid", object.getUuid().toString());
        // Amounts go out as text with exactly six decimals, rounded half-even: 12.5 becomes
        // "12.500000", and 12.3456785 becomes "12.345678" because the tie rounds to the even digit
        // 8.
        message.put("amount", object.getAmount().setScale(6, RoundingMode.HALF_EVEN).toString());
        message.put("created", object.getCreated().toString());
        addIdFromObject(message, object.getPaymentMethodDesc(), "paymentMethodDesc", PaymentMethodsDescription.class);
        addIdFromObject(message, object.getWaiter(), "waiter", User.class);

        if (object.getDrawals() != null && !object.getDrawals().isEmpty()) {
            List<Map<String, Object>> drawals = new ArrayList<>();
            for (Withdrawal drawal : object.getDrawals()) {
                Map<String, Object> mapDrawal = new HashMap<>();
                // Each withdrawal gets its own map under the key "drawal", the same key
                // hidrateObject reads from every list entry on the way back.
                addIdFromObject(mapDrawal, drawal, "drawal", Withdrawal.class);
                drawals.add(mapDrawal);
            }
            message.put("drawals", drawals);
        }

        return message;
    }
}
