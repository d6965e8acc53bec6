/*
 * Converts Place objects, including their postal address, contacts, enterprise and zone, to and
 * from nested string-keyed maps used as messages. intermediateMessage copies scalars directly,
 * nests the Direction as a map and each Contact as a map in a "contacts" list, and writes related
 * entities through addIdFromObject. deserializeMessage reverses this key by key, rebuilding
 * related entities through softHydrateObject with the injected services. The two methods share key
 * names, so a key renamed in one must be renamed in the other. saveDeserializedObject persists the
 * rebuilt place through PlaceService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ThirdPartieService;
import io.tellevan.UltimatePOS.user.domain.Direction;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.user.service.ZoneService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlaceSerializer extends BaseSerializer<Place> implements DomainObjectSerializer<Place> {

	private EnterpriseService enterpriseService;
	private ZoneService zoneService;
	private PlaceService placeService;
	private ThirdPartieService thirdPartieService;
	
	@Autowired
	public void setThirdPartieService(ThirdPartieService thirdPartieService) {
		this.thirdPartieService = thirdPartieService;
	}
	
	@Autowired
	public void setPlaceService(PlaceService placeService) {
		this.placeService = placeService;
	}
	
	@Autowired
	public void setEnterpriseService(EnterpriseService enterpriseService) {
		this.enterpriseService = enterpriseService;
	}
	
	@Autowired
	public void setZoneService(ZoneService zoneService) {
		this.zoneService = zoneService;
	}

	@Override
	public Place deserializeMessage(Map<String, Object> deserializedMessage) {
		
		Place place = new Place();
		
		/* INTERMEDIATE SERIALIZATION PRIMITIVE FIELDS */
		place.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
		place.setName((String) deserializedMessage.get("name"));
		// A missing "post" key yields null rather than false, because casting a null Object to
		// Boolean succeeds; the same holds for headQuarter, deleted and defaultContact below.
		place.setPost((Boolean) deserializedMessage.get("post"));
		
		// "direction" is required: when it is absent the map is null and the first direction.get
		// throws NullPointerException. Each address field is cast to String, so a non-string value
		// throws ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, Object> direction = (Map<String, Object>) deserializedMessage.get("direction");
		
		Direction dDirection = new Direction();
		
		dDirection.setStreet((String) direction.get("street"));
		dDirection.setNumber((String) direction.get("number"));
		dDirection.setIntNumber((String) direction.get("intNumber"));
		dDirection.setSuburb((String) direction.get("suburb"));
		dDirection.setCity((String) direction.get("city"));
		dDirection.setStateCode((String) direction.get("stateCode"));
		dDirection.setPostalCode((String) direction.get("postalCode"));
		dDirection.setCountry((String) direction.get("country"));
		
		place.setDirection(dDirection);
		
		place.setEnterprise((Enterprise) softHydrateObject("enterprise", enterpriseService, deserializedMessage, Enterprise.class));
		// The audit entry is read by getAuditObject; intermediateMessage writes "audit" only when
		// the place has one.
		place.setAudit(getAuditObject(deserializedMessage));
		place.setChanel((String) deserializedMessage.get("chanel"));
		
		// "contacts" is required even when empty, since a null list throws as soon as the loop
		// starts. Each entry must carry a string "uuid".
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> contacts = (List<Map<String, Object>>) deserializedMessage.get("contacts");
		
		for (Map<String, Object> contact:contacts) {
			
			Contact dContact = new Contact();
			
			dContact.setUuid(UUID.fromString((String) contact.get("uuid")));
			// "type" must name a ContactType constant exactly. An unknown name throws
			// IllegalArgumentException, and a missing one leaves the type null.
			if (contact.get("type") != null)
				dContact.setType(ContactType.valueOf((String) contact.get("type")));
			dContact.setTypeDetail((String)  contact.get("typeDetail"));
			dContact.setValue((String) contact.get("value"));
			
			// A contact carries its own enterprise, place and third-party references, resolved
			// from keys inside the contact map rather than from the outer message.
			dContact.setEnterprise((Enterprise) softHydrateObject("enterprise", enterpriseService, contact, Enterprise.class));
			dContact.setPlace((Place) softHydrateObject("place", placeService, contact, Place.class));
			dContact.setThirdPartie((ThirdPartie) softHydrateObject("thirdPartie", thirdPartieService, contact, ThirdPartie.class));

			dContact.setDefaultContact((Boolean)contact.get("defaultContact"));
			
			// Contacts are passed to addContact in list order on the Place created at the top of
			// this method.
			place.addContact(dContact);
		}
		
		place.setHeadQuarter((Boolean) deserializedMessage.get("headQuarter"));
		place.setDeleted((Boolean) deserializedMessage.get("deleted"));
		
		place.setZone((Zone) softHydrateObject("zone", zoneService, deserializedMessage, Zone.class));
		
		return place;
	}

	@Override
	public Boolean saveDeserializedObject(Place object) {
		placeService.save(object);
		return true;
	}

	@Override
	public String getTypeName() {
		// The fully qualified class name, also written under "type" in every message this class
		// produces.
		return Place.class.getName();
	}

	@Override
	public Map<String, Object> intermediateMessage(Place object, MessageAction messageAction, UUID uuid) {
		
		Map<String, Object> message = new HashMap<String, Object>();
		
		// Values are taken from the getters without null checks except for audit and contact type,
		// so the place must have a uuid, a direction and a contact collection or a
		// NullPointerException follows.
		message.put("messageUUID", uuid.toString());
		message.put("type",getTypeName());
		message.put("messageAction", messageAction.name());
		
		message.put("uuid", object.getUuid().toString());
		message.put("name", object.getName());
		message.put("post", object.getPost());

		Direction direction = object.getDirection();

		Map<String, Object> serializedDirection = new HashMap<>();

		serializedDirection.put("street", direction.getStreet());
		serializedDirection.put("number", direction.getNumber());
		serializedDirection.put("intNumber", direction.getIntNumber());
		serializedDirection.put("suburb", direction.getSuburb());
		serializedDirection.put("city", direction.getCity());
		serializedDirection.put("stateCode", direction.getStateCode());
		serializedDirection.put("postalCode", direction.getPostalCode());
		serializedDirection.put("country", direction.getCountry());
		
		message.put("direction", serializedDirection);

		addIdFromObject(message, object.getEnterprise(), "enterprise", Enterprise.class);
		
		if(object.getAudit()!=null)
			message.put("audit", object.getAudit().getMapRepresentation());
		
		message.put("chanel", object.getChanel());

		List<Map<String,Object>> contacts = new ArrayList<>();

		// Each contact becomes its own map; its type is written with the enum's toString only when
		// set, matching the null check on the read side.
		for (Contact contact: object.getContacts()) {
			
			Map<String, Object> serializedContact = new HashMap<>();
			serializedContact.put("uuid", contact.getUuid());
			if(contact.getType()!=null)
				serializedContact.put("type", contact.getType().toString());
			serializedContact.put("typeDetail", contact.getTypeDetail());
			serializedContact.put("value", contact.getValue());
			serializedContact.put("defaultContact", contact.getDefaultContact());
			
			addIdFromObject(serializedContact, contact.getEnterprise(), "enterprise", Enterprise.class);
			addIdFromObject(serializedContact, contact.getThirdPartie(), "thirdPartie", ThirdPartie.class);
			addIdFromObject(serializedContact, contact.getPlace(), "place", Place.class);
			
			contacts.add(serializedContact);
		}
		
		message.put("contacts", contacts);
		
		message.put("headQuarter", object.getHeadQuarter());
		message.put("deleted", object.getDeleted());
		
		addIdFromObject(message, object.getZone(), "zone", Zone.class);
		
		return message;
	}
}
