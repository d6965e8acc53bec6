/*
 * Carries the closing figures of a cash-out between nodes: intermediateMessage flattens a
 * CloseCashOutDTO into a map, deserializeMessage rebuilds the DTO from that map, and
 * saveDeserializedObject copies the figures onto the stored CashOut. The closing supervisor
 * travels only as a UUID and is resolved to a User at save time, so both the cash-out and the
 * supervisor must already exist locally. Amounts are parsed through SerializerUtils, endDate goes
 * out as its toString text, and the status travels as its enum name.
 */
package io.tellevan.UltimatePOS.messages.util.CashOut;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CloseCashOutDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.util.BaseSerializer;
import io.tellevan.UltimatePOS.messages.util.DomainObjectSerializer;
import io.tellevan.UltimatePOS.messages.util.SerializerUtils;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloseCashOutSerializer extends BaseSerializer<CloseCashOutDTO> implements DomainObjectSerializer<CloseCashOutDTO> {

    private static Logger LOGGER = LoggerFactory.getLogger(CloseCashOutSerializer.class.getName());

    private CashOutService cashOutService;

    @Autowired
    public void setCashOutService(CashOutService cashOutService) {
        this.cashOutService = cashOutService;
    }

    @Override
    public CloseCashOutDTO deserializeMessage(Map<String, Object> deserializedMessage) {
        CloseCashOutDTO cashOut = new CloseCashOutDTO();
        cashOut.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        cashOut.setEndDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("endDate")));
        cashOut.setFinalAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("finalAmount")));
        cashOut.setTotalSales(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalSales")));
        cashOut.setTotalDeposits(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalDeposits")));
        cashOut.setTotalWithdrawals(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalWithdrawals")));
        cashOut.setMissing(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("missing")));
        cashOut.setSurplus(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("surplus")));
        // valueOf needs the exact constant name that intermediateMessage writes with name(). An
        // unknown name throws IllegalArgumentException and a missing one throws
        // NullPointerException.
        cashOut.setStatus(CashoutStatus.valueOf((String) deserializedMessage.get("status")));
        // Like uuid, supervisorCloseUUID is required: a null or malformed value throws before the
        // DTO is returned.
        cashOut.setSupervisorCloseUUID(UUID.fromString((String) deserializedMessage.get("supervisorCloseUUID")));
        return cashOut;
    }

    @Override
    public Boolean saveDeserializedObject(CloseCashOutDTO object) {
        CashOut cashOutClose = cashOutService.get(object.getUuid().toString()).orElse(null);
        // userService is not declared in this class, so it comes from a supertype. Both lookups
        // run before the checks, and the cash-out is reported first.
        User supervisorClose = userService.get(object.getSupervisorCloseUUID().toString()).orElse(null);

        // Returning false leaves the stored cash-out unchanged and only logs at error level.
        if (cashOutClose == null) {
            LOGGER.error("CloseCashOutSerializer: no se pudo localizar el cash out con el uuid: <" + object.getUuid().toString() + ">");
            return false;
        }
        if (supervisorClose == null) {
            LOGGER.error("CloseCashOutSerializer: no se pudo localizar el Supervisor con el uuid: <" + object.getSupervisorCloseUUID().toString() + ">");
            return false;
        }

        // Only the closing fields below are overwritten on the stored cash-out; every other field
        // keeps its stored value when saveObjectFromMessage persists it.
        cashOutClose.setEndDate(object.getEndDate());
        cashOutClose.setFinalAmount(object.getFinalAmount());
        cashOutClose.setStatus(object.getStatus());
        cashOutClose.setSupervisorClose(supervisorClose);

        cashOutClose.setTotalSales(object.getTotalSales());
        cashOutClose.setTotalDeposits(object.getTotalDeposits());
        cashOutClose.setTotalWithdrawals(object.getTotalWithdrawals());
        cashOutClose.setMissing(object.getMissing());
        cashOutClose.setSurplus(object.getSurplus());

        cashOutService.saveObjectFromMessage(cashOutClose);
        return true;
    }

    @Override
    public String getTypeName() {
        return CloseCashOutDTO.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(CloseCashOutDTO object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        // uuid, endDate, status and supervisorCloseUUID are dereferenced here, so each must be
        // non-null or building the message throws NullPointerException. The BigDecimal amounts are
        // put in as objects, not text.
        message.put("endDate", object.getEndDate().toString());
        message.put("finalAmount", object.getFinalAmount());
        message.put("status", object.getStatus().name());
        message.put("supervisorCloseUUID", object.getSupervisorCloseUUID().toString());
        message.put("totalSales", object.getTotalSales());
        message.put("totalDeposits", object.getTotalDeposits());
        message.put("totalWithdrawals", object.getTotalWithdrawals());
        message.put("missing", object.getMissing());
        message.put("surplus", object.getSurplus());
        return message;
    }
}
