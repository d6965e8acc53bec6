/*
 * Converts cash-out records to and from string-keyed maps for messaging, and saves the ones
 * received. intermediateMessage flattens the amounts and dates and reduces each related object
 * (register, general cash-out, cashier, both supervisors, owner) to an id with addIdFromObject.
 * deserializeMessage reads those ids back with hidrateObject: users come through the inherited
 * userService, the register through RegisterService, and the general cash-out through
 * CashOutService. saveDeserializedObject passes the rebuilt object to
 * CashOutService.saveObjectFromMessage.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.CashoutType;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.RegisterService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CashOutSerializer extends BaseSerializer<CashOut> implements DomainObjectSerializer<CashOut> {

    /**
     * Serves two roles: it resolves the "generalCashOut" reference and it persists received
     * cash-outs.
     */
    private CashOutService cashoutService;
    private RegisterService registerService;

    @Autowired
    public void setCashoutService( CashOutService cashoutService) {
        this.cashoutService = cashoutService;
    }

    @Autowired
    public void setRegisterService(RegisterService registerService) {
        this.registerService = registerService;
    }

@Override
    public CashOut deserializeMessage(Map<String, Object> deserializedMessage) {
        CashOut cashout = new CashOut();
        cashout.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        cashout.setEndDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("endDate")));
        cashout.setStartDate(SerializerUtils.parseObjectIntoLocalDateTime(deserializedMessage.get("startDate")));
        // status and cType must hold exact enum constant names; valueOf throws on null or unknown
        // text. The cash-out type travels under "cType" because "type" already holds the class
        // name in the message header.
        cashout.setStatus(CashoutStatus.valueOf((String) deserializedMessage.get("status")));
        cashout.setType(CashoutType.valueOf((String) deserializedMessage.get("cType")));
        // The general cash-out is itself a CashOut, so it is looked up through the same service
        // this serializer saves with.
        cashout.setGeneralCashOut((CashOut) hidrateObject("generalCashOut", cashoutService, deserializedMessage));
        cashout.setCashier((User) hidrateObject("cashier", userService, deserializedMessage));
        cashout.setSupervisorOpen((User) hidrateObject("supervisorOpen", userService, deserializedMessage));
        cashout.setSupervisorClose((User) hidrateObject("supervisorClose", userService, deserializedMessage));
        cashout.setOwner((User) hidrateObject("owner", userService, deserializedMessage));
        cashout.setRegister((Register) hidrateObject("register", registerService, deserializedMessage));
        cashout.setFinalAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("finalAmount")));
        cashout.setInitialAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("initialAmount")));
        cashout.setTotalSales(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalSales")));
        cashout.setTotalDeposits(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalDeposits")));
        cashout.setTotalWithdrawals(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalWithdrawals")));
        cashout.setMissing(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("missing")));
        cashout.setSurplus(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("surplus")));
        // These four fields are read only when their key exists, and the writer adds them only
        // through addPropertyIfNotNull, so messages without them leave the entity defaults.
        // dayConsecutive is parsed as Integer, operationDate as a date without time, and folio as
        // BigInteger.
        if ( deserializedMessage.containsKey( "dayConsecutive" ) ) cashout.setDayConsecutive(SerializerUtils.parseObjectIntoInteger(deserializedMessage.get("dayConsecutive")));
        if ( deserializedMessage.containsKey( "tips" ) ) cashout.setTips(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("tips")));
        if ( deserializedMessage.containsKey( "operationDate" ) ) cashout.setOperationDate(SerializerUtils.parseObjectIntoLocalDate(deserializedMessage.get("operationDate")));
        if ( deserializedMessage.containsKey( "folio" )) cashout.setFolio(SerializerUtils.parseObjectIntoBigInteger(deserializedMessage.get("folio")));
        return cashout;
    }

    @Override
    public Boolean saveDeserializedObject(CashOut cashOut) {
        cashoutService.saveObjectFromMessage(cashOut);
        // Returns true whenever the service call completes without throwing.
        return true;
    }

    @Override
    public String getTypeName() {
        return CashOut.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(CashOut cashOut, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());
        // uuid goes in as the UUID object itself, not its string form.
        message.put("uuid", cashOut.getUuid());
        // Dates, status and type are written only when non-null; the amount fields below are
        // written even when null.
        if (cashOut.getEndDate() != null) message.put("endDate", cashOut.getEndDate().toString());
        if (cashOut.getStartDate() != null) message.put("startDate", cashOut.getStartDate().toString());
        if (cashOut.getStatus() != null) message.put("status", cashOut.getStatus().name());
        if (cashOut.getType() != null) message.put("cType", cashOut.getType().name());
        message.put("finalAmount", cashOut.getFinalAmount());
        message.put("initialAmount", cashOut.getInitialAmount());
        message.put("totalSales", cashOut.getTotalSales());
        message.put("totalDeposits", cashOut.getTotalDeposits());
        message.put("totalWithdrawals", cashOut.getTotalWithdrawals());
        message.put("missing", cashOut.getMissing());
        message.put("surplus", cashOut.getSurplus());
        addPropertyIfNotNull(cashOut.getDayConsecutive(), "dayConsecutive", message);
        addPropertyIfNotNull( cashOut.getTips(), "tips", message );
        addPropertyIfNotNull( cashOut.getOperationDate(), "operationDate", message );
        addPropertyIfNotNull( cashOut.getFolio(), "folio", message);
        // Each related object is reduced to an id under the same key that deserializeMessage
        // passes to hidrateObject.
        addIdFromObject(message, cashOut.getRegister(), "register", Register.class);
        addIdFromObject(message, cashOut.getGeneralCashOut(), "generalCashOut", CashOut.class);
        addIdFromObject(message, cashOut.getCashier(), "cashier", User.class);
        addIdFromObject(message, cashOut.getSupervisorClose(), "supervisorClose", User.class);
        addIdFromObject(message, cashOut.getSupervisorOpen(), "supervisorOpen", User.class);
        addIdFromObject(message, cashOut.getOwner(), "owner", User.class);
        return message;
    }
}
