/*
 * Converts PlacePresentation records, each linking one Place to one Presentation, between domain
 * objects and string-keyed maps used as messages. intermediateMessage writes the header entries
 * (message id, type name, action), the record's uuid string and the two references through
 * addIdFromObject. deserializeMessage reads the same keys back and rebuilds the references through
 * softHydrateObject with the place and presentation services. saveDeserializedObject comes after
 * deserialization and hands the built object to PlacePresentationService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.impresionArea.service.PlacePresentationService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlacePresentationSerializer extends BaseSerializer<PlacePresentation> implements DomainObjectSerializer<PlacePresentation> {

	private PlaceService placeService;
	private PresentationService presentationService;
	private PlacePresentationService placePresentationService;

	@Autowired
	public void setPlaceService(PlaceService placeService) {
		this.placeService = placeService;
	}

	@Autowired
	public void setPresentationService(PresentationService presentationService) {
		this.presentationService = presentationService;
	}

	@Autowired
	public void setPlacePresentationService(PlacePresentationService placePresentationService) {
		this.placePresentationService = placePresentationService;
	}

	@Override
	public PlacePresentation deserializeMessage(Map<String, Object> deserializedMessage) {

		PlacePresentation placePresentation = new PlacePresentation();

		// The message must carry "uuid" as a string; UUID.fromString throws on a null or malformed
		// value before either reference is resolved.
		placePresentation.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
		placePresentation.setPlace((Place) softHydrateObject("place", placeService, deserializedMessage, Place.class));
		placePresentation.setPresentation((Presentation) softHydrateObject("presentation", presentationService, deserializedMessage, Presentation.class));

		return placePresentation;
	}

	@Override
	public Boolean saveDeserializedObject(PlacePresentation object) {
		placePresentationService.saveObjectFromMessage(object);
		// Returns true whenever the service call returns; a failure shows up only as an exception
		// from saveObjectFromMessage.
		return true;
	}

	@Override
	public String getTypeName() {
		return PlacePresentation.class.getName();
	}

	@Override
	public Map<String, Object> intermediateMessage(PlacePresentation object, MessageAction messageAction, UUID uuid) {

		Map<String, Object> message = new HashMap<String, Object>();

		message.put("messageUUID", uuid);
		message.put("type", this.getTypeName());
		message.put("messageAction", messageAction.name());
		message.put("uuid", object.getUuid().toString());

		addIdFromObject(message, object.getPlace(), "place", Place.class);
		addIdFromObject(message, object.getPresentation(), "presentation", Presentation.class);

		return message;
	}
}
