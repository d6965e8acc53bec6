/*
 * Converts ClientPaymentBalance entities to and from flat message maps and saves the ones that
 * arrive. intermediateMessage builds a map from the common header plus each non-null field, and
 * writes the related users and the client as ids through addIdFromObject. deserializeMessage
 * reverses this: it copies only keys that are present and resolves the related entities through
 * the user and third-party services. Both services are injected through setters and must be set
 * before deserializing or saving.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.PaymentStatus;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ClientPaymentBalanceService;
import io.tellevan.UltimatePOS.service.ThirdPartieService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientPaymentBalanceSerializer extends BaseSerializer<ClientPaymentBalance> implements DomainObjectSerializer<ClientPaymentBalance> {

	private ClientPaymentBalanceService clientPaymentBalanceService;
	private ThirdPartieService thirdPartieService;

	/**
	 * Injects the service that saveDeserializedObject saves through.
	 */
	@Autowired
	public void setEntityManager(ClientPaymentBalanceService clientPaymentBalanceService) {
		this.clientPaymentBalanceService = clientPaymentBalanceService;
	}
	
	/**
	 * Supplies the service that hidrateObject uses to resolve the client relation.
	 */
	@Autowired
	public void setThirdPartieService(ThirdPartieService thirdPartieService) {
		this.thirdPartieService = thirdPartieService;
	}

	@Override
	public ClientPaymentBalance deserializeMessage(Map<String, Object> deserializedMessage) {
		// The entity starts out empty, so a key that is absent or null in the message leaves that
		// field at the entity's default.
		ClientPaymentBalance c = new ClientPaymentBalance();

		if (Objects.nonNull(deserializedMessage.get("uuid"))) {
			c.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
		}
		if (Objects.nonNull(deserializedMessage.get("totalIncome"))) {
			c.setTotalIncome(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalIncome")));
		}
		if (Objects.nonNull(deserializedMessage.get("totalOutcome"))) {
			c.setTotalOutcome(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalOutcome")));
		}
		if (Objects.nonNull(deserializedMessage.get("totalCurrent"))) {
			c.setTotalCurrent(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("totalCurrent")));
		}
		// The timestamp must arrive as a Long of epoch milliseconds; any other boxed type, such as
		// an Integer, fails the cast with ClassCastException.
		if (Objects.nonNull(deserializedMessage.get("created_on"))) {
			c.setCreated_on(new Date((Long)deserializedMessage.get("created_on")));
		}
		if (Objects.nonNull(deserializedMessage.get("updated_on"))) {
			c.setUpdated_on(new Date((Long)deserializedMessage.get("updated_on")));
		}
		// valueOf needs the exact PaymentStatus constant name and throws IllegalArgumentException
		// for any other string.
		if (Objects.nonNull(deserializedMessage.get("dtype"))) {
			c.setDtype(PaymentStatus.valueOf((String)deserializedMessage.get("dtype")));
		}
		// Related users are not built from the message; hidrateObject gets the key and the
		// inherited userService to look them up.
		if (Objects.nonNull(deserializedMessage.get("created_by"))) {
			c.setCreated_by((User)hidrateObject("created_by", userService, deserializedMessage));
		}
		if (Objects.nonNull(deserializedMessage.get("updated_by"))) {
			c.setUpdated_by((User)hidrateObject("updated_by", userService, deserializedMessage));
		}
		if (Objects.nonNull(deserializedMessage.get("client"))) {
			c.setClient((ThirdPartie)hidrateObject("client", thirdPartieService, deserializedMessage));
		}

		return c;
	}

	@Override
	public Boolean saveDeserializedObject(ClientPaymentBalance object) {
		clientPaymentBalanceService.save(object);
		return null;
	}

	@Override
	public String getTypeName() {
		return ClientPaymentBalance.class.getName();
	}

	@Override
	public Map<String, Object> intermediateMessage(ClientPaymentBalance object,
			MessageAction messageAction, UUID uuid) {
		Map<String, Object> message = new HashMap<>();
		SerializerUtils.setDefaultsToMessage(message,messageAction,uuid,getTypeName());			

		// The uuid is written without a check, so the entity must already have one; a null uuid
		// throws NullPointerException here.
		message.put("uuid", object.getUuid().toString());

		// Null fields are left out rather than written as null, which matches the presence checks
		// in deserializeMessage.
		if (Objects.nonNull(object.getTotalIncome())) {
			message.put("totalIncome", object.getTotalIncome());
		}
		if (Objects.nonNull(object.getTotalOutcome())) {
			message.put("totalOutcome", object.getTotalOutcome());
		}
		if (Objects.nonNull(object.getTotalCurrent())) {
			message.put("totalCurrent", object.getTotalCurrent());
		}
		if (Objects.nonNull(object.getCreated_on())) {
			message.put("created_on", object.getCreated_on());
		}
		if (Objects.nonNull(object.getUpdated_on())) {
			message.put("updated_on", object.getUpdated_on());
		}
		if (Objects.nonNull(object.getDtype())) {
			message.put("dtype", object.getDtype());
		}
		// Relations travel only as identifiers, added under the relation's key.
		if (Objects.nonNull(object.getCreated_by())) {
			addIdFromObject(message, object.getCreated_by(), "created_by", User.class);
		}
		if (Objects.nonNull(object.getUpdated_by())) {
			addIdFromObject(message, object.getUpdated_by(), "updated_by", User.class);
		}
		if (Objects.nonNull(object.getClient())) {
			addIdFromObject(message, object.getClient(), "client", ThirdPartie.class);
		}
		return message;
	}

}
