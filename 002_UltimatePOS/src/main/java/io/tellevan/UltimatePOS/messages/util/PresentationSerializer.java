/*
 * Converts Presentation objects, with their kit components, comments and presentation modifiers,
 * to and from nested string-keyed maps used as messages. deserializeMessage does more than read:
 * it loads any stored presentation with the same uuid, deletes its stored kit components and
 * presentation modifiers through their services and reloads it. It then overwrites its fields from
 * the message and deletes the impresion area configs and place presentations tied to it.
 * intermediateMessage writes the reverse shape, omitting each child list when it is null or empty,
 * which is why the reader tests containsKey before reading those lists. saveDeserializedObject
 * then persists the result.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Comment;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.KitComponentType;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.Modifier;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationModifier;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.impresionArea.service.ImpresionAreaConfigService;
import io.tellevan.UltimatePOS.impresionArea.service.PlacePresentationService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.KitService;
import io.tellevan.UltimatePOS.service.MeasureUnitService;
import io.tellevan.UltimatePOS.service.ModifierService;
import io.tellevan.UltimatePOS.service.PresentationModifierService;
import io.tellevan.UltimatePOS.service.PresentationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PresentationSerializer extends BaseSerializer<Presentation> implements DomainObjectSerializer<Presentation> {

	private ItemService itemService;
	private MeasureUnitService measureUnitService;
	private PresentationService presentationService;
	private KitService kitService;
	private ModifierService modifierService;
	private PresentationModifierService presentationModifierService;
	private ImpresionAreaConfigService impresionAreaConfigService;
	private PlacePresentationService placePresentationService;

	@Autowired
	public void setPresentationService(PresentationService presentationService) {
		this.presentationService = presentationService;
	}

	@Autowired
	public void setItemService(ItemService itemService) {
		this.itemService = itemService;
	}

	@Autowired
	public void setMeasureUnitService(MeasureUnitService measureUnitService) {
		this.measureUnitService = measureUnitService;
	}

	@Autowired
	public void setKitService(KitService kitService) {
		this.kitService = kitService;
	}
	
	@Autowired
	public void setModifierService(ModifierService modifierService) {
		this.modifierService = modifierService;
	}


	@Autowired
	public void setPresentationModifierService(PresentationModifierService presentationModifierService) {
		this.presentationModifierService = presentationModifierService;
	}

	@Autowired
	public void setImpresionAreaConfigService(ImpresionAreaConfigService impresionAreaConfigService) {
		this.impresionAreaConfigService = impresionAreaConfigService;
	}

	@Autowired
	public void setPlacePresentationService(PlacePresentationService placePresentationService) {
		this.placePresentationService = placePresentationService;
	}


	@Override
	public Presentation deserializeMessage(Map<String, Object> deserializedMessage) {


		// "uuid" is required as a string; UUID.fromString throws on a null or malformed value
		// before any lookup.
		UUID uuid = UUID.fromString((String) deserializedMessage.get("uuid"));

		// An existing presentation is looked up first so an update reuses the stored entity; when
		// none is found a new one is created with the message uuid.
		Presentation presentation = presentationService.getPresentationByUuuid(uuid);

		if (presentation == null) {
			presentation = new Presentation();
			presentation.setUuid(uuid);
		}

		// Stored kit rows are removed through kitService: the in-memory collection is cleared,
		// every Kit returned by getAllForkit is deleted by its uuid string, and the presentation
		// is fetched again so later steps work on the state after deletion. The message's
		// kitComponents are then added to this reloaded object.
		if (presentation.getKitComponents() != null && !presentation.getKitComponents().isEmpty()) {

			presentation.getKitComponents().clear();

			Iterable<Kit> components = kitService.getAllForkit(presentation);

			for (Kit component : components) {
				kitService.delete(component.getUuid().toString());
			}

			presentation = presentationService.getPresentationByUuuid(presentation.getUuid());
		}

		// Same pattern for presentation modifiers, except the rows to delete come from the loaded
		// collection itself rather than a separate query; the reload that follows replaces the
		// object that was iterated.
		if (presentation.getPresentationModifiers() != null && !presentation.getPresentationModifiers().isEmpty()) {

			Iterable<PresentationModifier> components = presentation.getPresentationModifiers();

			for (PresentationModifier component : components) {
				presentationModifierService.delete(component.getUuid().toString());
			}

			presentation = presentationService.getPresentationByUuuid(presentation.getUuid());

		}

		presentation.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));

		presentation.setClave((String) deserializedMessage.get("clave"));
		presentation.setQuantity(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("quantity")));
		presentation.setUnitPrice(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("unitPrice")));
		presentation.setIdealPercentage(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("idealPercentage")));
		presentation.setProviderkey((String) deserializedMessage.get("providerkey"));
		presentation.setColor((String) deserializedMessage.get("color"));
		presentation.setImage((String) deserializedMessage.get("image"));
		presentation.setMessage((String) deserializedMessage.get("message"));
		presentation.setMinimum(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("minimum")));
		presentation.setMaximum(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("maximum")));
		// Absent boolean keys give null, not false, since casting null to Boolean succeeds; the
		// same holds for isDefault, affectStock and isInBulk.
		presentation.setDelete((Boolean) deserializedMessage.get("delete"));

		// "presentationType" is optional, but when present it must be a string naming a
		// PresentationType constant exactly, or valueOf throws IllegalArgumentException.
		if (deserializedMessage.get("presentationType") != null)
			presentation.setPresentationType(PresentationType.valueOf((String) deserializedMessage.get("presentationType")));

		presentation.setItem((Item) softHydrateObject("item", itemService, deserializedMessage, Item.class));
		presentation.setMeasureUnit((MeasureUnit) softHydrateObject("measureUnit", measureUnitService, deserializedMessage, MeasureUnit.class));

		// Kit components are read only when the key exists. Inside each map, uuid, componentType,
		// price, visible and modifier are set only when present, while presentation and quantity
		// are read without a presence check.
		if (deserializedMessage.containsKey("kitComponents")) {

			List<Map<String, Object>> kitComponents = (List<Map<String, Object>>) deserializedMessage.get("kitComponents");

			for (Map<String, Object> kc : kitComponents) {

				Kit kitPart = new Kit();

				if (kc.containsKey("uuid"))
					kitPart.setUuid(UUID.fromString((String) kc.get("uuid")));

				kitPart.setPresentation((Presentation) softHydrateObject("presentation", presentationService, kc, Presentation.class));

				kitPart.setQuantity(SerializerUtils.parseObjectIntoBigDecimal(kc.get("quantity")));

				// componentType, when present, must be a string naming a KitComponentType constant
				// exactly, or valueOf throws.
				if (kc.containsKey("componentType"))
					kitPart.setType(KitComponentType.valueOf((String) kc.get("componentType")));

				if (kc.containsKey("price"))
					kitPart.setPrice((Boolean) kc.get("price"));

				if (kc.containsKey("visible"))
					kitPart.setVisible((Boolean) kc.get("visible"));

				if (kc.containsKey("modifier"))
					kitPart.setModifier((Modifier) softHydrateObject("modifier", modifierService, kc, Modifier.class));

				// Each new Kit is passed to addItemKit in message order.
				presentation.addItemKit(kitPart);

			}
		}

		presentation.setDescription((String) deserializedMessage.get("description"));
		presentation.setIsDefault((Boolean) deserializedMessage.get("isDefault"));

		// Comments are read only when the key exists; each keeps its uuid and text only when those
		// keys are present, and is then passed to addComment.
		if (deserializedMessage.containsKey("comments")) {

			List<Map<String, Object>> comments = (List<Map<String, Object>>) deserializedMessage.get("comments");

			for (Map<String, Object> comm : comments) {

				Comment comment = new Comment();

				if (comm.containsKey("uuid"))
					comment.setUuid(UUID.fromString((String) comm.get("uuid")));

				if (comm.containsKey("comment"))
					comment.setComment((String) comm.get("comment"));

				presentation.addComment(comment);
			}
		}

		// Each presentation modifier map is handled the same way, with every field optional;
		// minimum, maximum, includedInPrice and sequenceNumber all go through
		// parseObjectIntoBigDecimal.
		if (deserializedMessage.containsKey("presentationModifiers")) {

			List<Map<String, Object>> modifiers = (List<Map<String, Object>>) deserializedMessage.get("presentationModifiers");

			for (Map<String, Object> mod : modifiers) {

				PresentationModifier modifier = new PresentationModifier();

				if (mod.containsKey("uuid"))
					modifier.setUuid(UUID.fromString((String) mod.get("uuid")));

				if (mod.containsKey("minimum"))
					modifier.setMinimum(SerializerUtils.parseObjectIntoBigDecimal(mod.get("minimum")));

				if (mod.containsKey("maximum"))
					modifier.setMaximum(SerializerUtils.parseObjectIntoBigDecimal(mod.get("maximum")));

				if (mod.containsKey("includedInPrice"))
					modifier.setIncludedInPrice(SerializerUtils.parseObjectIntoBigDecimal(mod.get("includedInPrice")));

				if (mod.containsKey("modifier"))
					modifier.setModifier((Modifier) softHydrateObject("modifier", modifierService, mod, Modifier.class));

				if (mod.containsKey("isForceCapture"))
					modifier.setIsForceCapture((Boolean) mod.get("isForceCapture"));

				if (mod.containsKey("sequenceNumber"))
					modifier.setSequenceNumber(SerializerUtils.parseObjectIntoBigDecimal(mod.get("sequenceNumber")));

				presentation.addPresentationModifier(modifier);

			}
		}

		presentation.setAffectStock((Boolean) deserializedMessage.get("affectStock"));
		presentation.setIsInBulk((Boolean) deserializedMessage.get("isInBulk"));

		// Both service calls run here, inside deserialization and before saveDeserializedObject,
		// for every message, whether the presentation was found or newly created.
		impresionAreaConfigService.deleteByPresentation(presentation);
		placePresentationService.deleteByPresentation(presentation);

		return presentation;
	}


	@Override
	public Boolean saveDeserializedObject(Presentation object) {

		presentationService.save(object);
		// Returns TRUE whenever save returns; failures surface only as exceptions.
		return Boolean.TRUE;
	}

	@Override
	public String getTypeName() {
		// The fully qualified class name, written under "type" by intermediateMessage.
		return Presentation.class.getName();
	}


	@Override
	public Map<String, Object> intermediateMessage(Presentation presentation, MessageAction messageAction,
												   UUID uuid) {


		Map<String, Object> presentationCreatedObject = new HashMap<String, Object>();

		// Header entries come first: message id as a string, type name and the action's enum name;
		// the presentation uuid follows and must be non-null.
		presentationCreatedObject.put("messageUUID", uuid.toString());
		presentationCreatedObject.put("type", getTypeName());
		presentationCreatedObject.put("messageAction", messageAction.name());

		presentationCreatedObject.put("uuid", presentation.getUuid().toString());
		presentationCreatedObject.put("clave", presentation.getClave());
		presentationCreatedObject.put("quantity", presentation.getQuantity());
		presentationCreatedObject.put("unitPrice", presentation.getUnitPrice());
		presentationCreatedObject.put("idealPercentage", presentation.getIdealPercentage());
		presentationCreatedObject.put("providerkey", presentation.getProviderkey());


		addIdFromObject(presentationCreatedObject, presentation.getItem(), "item", Item.class);
		addIdFromObject(presentationCreatedObject, presentation.getMeasureUnit(), "measureUnit", MeasureUnit.class);

		// The kit list is written only when there is at least one component; kit uuids go in as
		// UUID objects, and componentType and modifier are added only when set.
		if (presentation.getKitComponents() != null && presentation.getKitComponents().size() > 0) {

			List<Map<String, Object>> kitComponents = new ArrayList<>();

			for (Kit kitPart : presentation.getKitComponents()) {

				Map<String, Object> kp = new HashMap<>();

				kp.put("uuid", kitPart.getUuid());
				addIdFromObject(kp, kitPart.getPresentation(), "presentation", Presentation.class);
				kp.put("quantity", kitPart.getQuantity());
				kp.put("price", kitPart.getPrice());
				kp.put("visible", kitPart.getVisible());

				if (kitPart.getModifier() != null)
					addIdFromObject(kp, kitPart.getModifier(), "modifier", Modifier.class);

				if (kitPart.getType() != null)
					kp.put("componentType", kitPart.getType().name());

				kitComponents.add(kp);
			}

			presentationCreatedObject.put("kitComponents", kitComponents);
		}

		presentationCreatedObject.put("color", presentation.getColor());
		presentationCreatedObject.put("image", presentation.getImage());
		presentationCreatedObject.put("message", presentation.getMessage());
		presentationCreatedObject.put("minimum", presentation.getMinimum());
		presentationCreatedObject.put("maximum", presentation.getMaximum());
		presentationCreatedObject.put("delete", presentation.getDelete());

		// The presentation type is put as the enum value itself, not its name.
		presentationCreatedObject.put("presentationType", presentation.getPresentationType());

		presentationCreatedObject.put("description", presentation.getDescription());
		presentationCreatedObject.put("isDefault", presentation.getIsDefault());

		// Comments also carry a presentation reference through addIdFromObject, which
		// deserializeMessage does not read back.
		if (presentation.getComments() != null && presentation.getComments().size() > 0) {

			List<Map<String, Object>> comments = new ArrayList<>();

			for (Comment comment : presentation.getComments()) {

				Map<String, Object> comm = new HashMap<>();

				comm.put("uuid", comment.getUuid());
				comm.put("comment", comment.getComment());
				addIdFromObject(comm, comment.getPresentation(), "presentation", Presentation.class);

				comments.add(comm);
			}

			presentationCreatedObject.put("comments", comments);
		}

		// Presentation modifiers are written only when at least one exists, each with its modifier
		// reference through addIdFromObject and its numeric fields as held.
		if (presentation.getPresentationModifiers() != null && presentation.getPresentationModifiers().size() > 0) {

			List<Map<String, Object>> modifiers = new ArrayList<>();

			for (PresentationModifier modifier : presentation.getPresentationModifiers()) {

				Map<String, Object> mod = new HashMap<>();

				mod.put("uuid", modifier.getUuid());
				mod.put("minimum", modifier.getMinimum());
				mod.put("maximum", modifier.getMaximum());
				mod.put("includedInPrice", modifier.getIncludedInPrice());
				addIdFromObject(mod, modifier.getModifier(), "modifier", Modifier.class);
				mod.put("isForceCapture", modifier.getIsForceCapture());
				mod.put("sequenceNumber", modifier.getSequenceNumber());

				modifiers.add(mod);
			}
			presentationCreatedObject.put("presentationModifiers", modifiers);
		}

		// The two stock flags go last; deserializeMessage reads them back as Booleans.
		presentationCreatedObject.put("affectStock", presentation.getAffectStock());
		presentationCreatedObject.put("isInBulk", presentation.getIsInBulk());

		return presentationCreatedObject;
	}
}
