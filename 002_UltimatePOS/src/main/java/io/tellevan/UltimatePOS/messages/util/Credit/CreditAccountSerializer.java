/*
 * Converts credit accounts to and from flat message maps. intermediateMessage writes the account's
 * fields under fixed keys and refers to the enterprise, third party and owner only through
 * addIdFromObject. deserializeMessage reads the same keys back into a new CreditAccount and
 * rebuilds those references through the injected services. saveDeserializedObject then hands the
 * rebuilt account to CreditAccountService. The three services are set by setter injection, so
 * deserializing or saving before the container has called the setters leaves them null.
 */
package io.tellevan.UltimatePOS.messages.util.Credit;

import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.util.BaseSerializer;
import io.tellevan.UltimatePOS.messages.util.DomainObjectSerializer;
import io.tellevan.UltimatePOS.messages.util.SerializerUtils;
import io.tellevan.UltimatePOS.service.CreditAccountService;
import io.tellevan.UltimatePOS.service.ThirdPartieService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreditAccountSerializer extends BaseSerializer<CreditAccount> implements DomainObjectSerializer<CreditAccount> {

    /**
     * Passed to hidrateObject to rebuild the account's enterprise from its message entry.
     */
    private EnterpriseService enterpriseService;
    /**
     * Passed to hidrateObject to rebuild the account's third party from its message entry.
     */
    private ThirdPartieService thirdPartieService;
    /**
     * Receives each rebuilt account in saveDeserializedObject.
     */
    private CreditAccountService creditAccountService;

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setThirdPartieService(ThirdPartieService thirdPartieService) {
        this.thirdPartieService = thirdPartieService;
    }

    @Autowired
    public void setCreditAccountService(CreditAccountService creditAccountService) {
        this.creditAccountService = creditAccountService;
    }

    /**
     * Rebuilds an account from a map shaped like the one intermediateMessage produces, reading the
     * same keys.
     */
    @Override
    public CreditAccount deserializeMessage(Map<String, Object> deserializedMessage) {
        CreditAccount creditAccount = new CreditAccount();
        // A missing or null uuid reaches UUID.fromString as null and throws NullPointerException;
        // a non-String value fails the cast first.
        creditAccount.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));

        // Enterprise and third party go through hidrateObject with their own services. The owner
        // below goes through softHydrateObject instead, with userService from the base class and
        // an explicit User class.
        creditAccount.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService, deserializedMessage));
        creditAccount.setThirdPartie((ThirdPartie) hidrateObject("thirdPartie", thirdPartieService, deserializedMessage));
        // Each amount is handed to parseObjectIntoBigDecimal as the raw map value, without a cast,
        // unlike delete below.
        creditAccount.setAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("amount")));
        creditAccount.setAmountUsed(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("amountUsed")));
        creditAccount.setValidityDefault(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("validityDefault")));
        // The cast leaves a missing delete as null, and a value that is not a Boolean throws
        // ClassCastException.
        creditAccount.setDelete((Boolean) deserializedMessage.get("delete"));
        creditAccount.setAudit(getAuditObject(deserializedMessage));
        creditAccount.setOwner((User) softHydrateObject("owner", userService, deserializedMessage, User.class));

        return creditAccount;
    }

    /**
     * Returns true whenever saveObjectFromMessage returns normally; an exception from the service
     * propagates instead of producing false.
     */
    @Override
    public Boolean saveDeserializedObject(CreditAccount object) {
        creditAccountService.saveObjectFromMessage(object);
        return true;
    }

    /**
     * The fully qualified class name, written into each message as its type.
     */
    @Override
    public String getTypeName() {
        return CreditAccount.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(CreditAccount object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        // A null uuid throws NullPointerException here, so only accounts that have a uuid can be
        // sent.
        message.put("uuid", object.getUuid().toString());
        addIdFromObject(message, object.getEnterprise(), "enterprise", Enterprise.class);
        addIdFromObject(message, object.getThirdPartie(), "thirdPartie", ThirdPartie.class);
        // Audit is optional: when it is absent the key is left out entirely rather than written as
        // null.
        if(object.getAudit() != null) {
            message.put("audit", object.getAudit().getMapRepresentation());
        }
        message.put("amount", object.getAmount());
        message.put("amountUsed", object.getAmountUsed());
        message.put("validityDefault", object.getValidityDefault());
        message.put("delete", object.getDelete());
        addIdFromObject(message, object.getOwner(), "owner", User.class);

        return message;
    }
}
