/*
 * Converts a Discount, including subclasses, to and from a nested map and stores the rebuilt
 * result. intermediateMessage writes scalars and dates as strings, each single linked entity
 * through addIdFromObject, and each collection (places, related discounts, day-and-hour
 * applicability windows) as a list of small maps. deserializeMessage reads the same keys back. It
 * first creates an instance of the class named under the type key, then resolves links through
 * hidrateObject with the matching service and rebuilds the collections element by element.
 * intermediateMessage also records its argument in a shared field that getTypeName reads, so the
 * reported type follows the last discount serialized.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplicability;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplyTo;
import io.tellevan.UltimatePOS.discount.domain.DiscountType;
import io.tellevan.UltimatePOS.discount.service.DiscountService;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiscountSerializer extends BaseSerializer<Discount> implements DomainObjectSerializer<Discount> {
    
    private DiscountService discountService;
    private PresentationService presentationService;
    private ItemCategoryService itemCategoryService;
    private PlaceService placeService;
    /**
     * Shared state set by intermediateMessage. getTypeName reads it and reports the class of the
     * most recently serialized discount, or Discount before the first intermediateMessage.
     */
    private Discount discount;
    private EnterpriseService enterpriseService;

    /**
     * @param itemCategoryService the itemCategoryService to set
     */
    @Autowired
    public void setItemCategoryService(ItemCategoryService itemCategoryService) {
        this.itemCategoryService = itemCategoryService;
    }

    /**
     * @param enterpriseService the enterpriseService to set
     */
    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }
    

    /**
     * @param presentationService the presentationService to set
     */
    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }
    

    /**
     * discountService serves two roles: it resolves parent and related discounts while decoding,
     * and it saves rebuilt discounts.
     */
    @Autowired
    public void setDiscountService(DiscountService discountService) {
        this.discountService = discountService;
    }

    /**
     * @param placeService the placeService to set
     */
    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }
    
    
    
    /**
     * Preconditions: uuid, the discount's uuid and its dateCreated must be non-null because each
     * is converted with toString, and messageAction must be non-null for name().
     */
    @Override
    public Map<String, Object> intermediateMessage(Discount object, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        // Remembered for getTypeName. The message itself reads only the parameter.
        this.discount = object;
        message.put("messageUUID", uuid.toString());
        // The runtime class name is what lets deserializeMessage recreate the same subclass
        // through createInstanceObject.
        message.put("type", object.getClass().getName());
        message.put("messageAction", messageAction.name());
        message.put("uuid", object.getUuid().toString());
        
        addIdFromObject(message,object.getPresentation(),"presentation",Presentation.class);
        addIdFromObject(message,object.getCategory(),"category",ItemCategory.class);
        addIdFromObject(message,object.getEnterprise(),"enterprise",Enterprise.class);
        
        // discountValue goes in as its object, null included, and is read back with
        // parseObjectIntoBigDecimal.
        message.put("discountValue", object.getDiscountValue());
        
        if(object.getDiscountType() != null)
            message.put("discountType", object.getDiscountType().name());
        
        if(object.getApplyTo() != null)
            message.put("applyTo", object.getApplyTo().name());
        
        // dateCreated is written unconditionally, while validFrom and validUntil are left out when
        // null; deserializeMessage checks each key before parsing.
        message.put("dateCreated", object.getDateCreated().toString());
        //valid from
        if(object.getValidFrom() != null)
            message.put("validFrom", object.getValidFrom().toString());
        //valid until
        if(object.getValidUntil() != null)
            message.put("validUntil", object.getValidUntil().toString());
        
        // These three go in even when null; the two amounts are read back through
        // parseObjectIntoBigDecimal.
        message.put("couponCode", object.getCouponCode());
        message.put("minimunOrderValue", object.getMinimunOrderValue());
        message.put("maximunDiscountAmount", object.getMaximunDiscountAmount());
        
        addIdFromObject(message,object.getOwner(),"owner",User.class);
        
        //related places
        if (object.getPlace() != null && !object.getPlace().isEmpty()) {
            // Each place becomes its own one-entry map under in_place. The list is added only for
            // a non-empty set, so an empty set and a null set both leave the key out.
            List<Map<String, Object>> relatedPlaces = new ArrayList<>();
            for (Place place : object.getPlace()) {
                Map<String,Object> relatedPlace = new HashMap<>();
                addIdFromObject(relatedPlace, place, "in_place", Place.class);
                relatedPlaces.add(relatedPlace);
            }
            message.put("place", relatedPlaces);
        }
        
        //addToOperation 
        message.put("addToOperation",object.getAddToOperation());
        
        //parentDiscount
        addIdFromObject(message,object.getParentDiscount(),"parentDiscount",Discount.class);
        
        //related discounts
        if (object.getRelatedDiscounts() != null && object.getRelatedDiscounts().size() > 0) {
            // Related discounts use the same one-map-per-entry shape, keyed by discount; the loop
            // variable shadows the discount field, so the field is not touched here.
            List<Map<String, Object>> relatedDiscounts = new ArrayList<>();
            for (Discount discount : object.getRelatedDiscounts()) {
                Map<String,Object> relatedDiscount = new HashMap<>();
                addIdFromObject(relatedDiscount, discount, "discount", Discount.class);
                relatedDiscounts.add(relatedDiscount);
            }
            message.put("relatedDiscounts",relatedDiscounts);
        }
        
        // Each window's dayOfWeek, fromHour and untilHour must be non-null. The day is stored as
        // its ISO number, for example TUESDAY as 2, and the hours as LocalTime text such as 09:30.
        if (object.getApplicabilitys() != null && object.getApplicabilitys().size() > 0) {
            List<Map<String, Object>> applicabilitys = new ArrayList<>();
            for (DiscountApplicability discountApplicability : object.getApplicabilitys()) {
                Map<String,Object> applicability = new HashMap<>();
                applicability.put("uuid",discountApplicability.getUuid());
                applicability.put("dayOfWeek", discountApplicability.getDayOfWeek().getValue());
                applicability.put("fromHour", discountApplicability.getFromHour().toString());
                applicability.put("untilHour", discountApplicability.getUntilHour().toString());
                applicabilitys.add(applicability);
            }
            message.put("applicabilitys", applicabilitys);
        }
        
        // delete and addToOperation go in as Boolean objects and are cast straight back to Boolean
        // on decoding.
        message.put("delete",object.getDelete());
        
        // Read from the parameter, as the shared field may be changed by another call.
        message.put("maxUsePerOp",object.getMaxUsePerOp());
        message.put("description", object.getDescription());

        return message;
    }

    /**
     * Fills a fresh instance of the class named by type and returns it unsaved.
     */
    @Override
    public Discount deserializeMessage(Map<String, Object> deserializedMessage) {
        // type must name Discount or a subclass reachable from this class's loader with a
        // no-argument constructor.
        Discount discount = createInstanceObject((String) deserializedMessage.get("type"));
        // The uuid must be present and well formed, or UUID.fromString throws.
        discount.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        // hidrated fields
        discount.setPresentation((Presentation) hidrateObject("presentation",presentationService, deserializedMessage));
        // Links are resolved with hidrateObject from the key written by addIdFromObject and the
        // service for the linked type.
        discount.setCategory((ItemCategory)  hidrateObject("category",itemCategoryService, deserializedMessage));
        discount.setDiscountValue(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("discountValue")));
        discount.setEnterprise((Enterprise)  hidrateObject("enterprise",enterpriseService, deserializedMessage));
        // enum and datetime fields
        if(deserializedMessage.containsKey("discountType"))
            discount.setDiscountType( DiscountType.valueOf((String) deserializedMessage.get("discountType")));
        // valueOf needs an exact constant name, so an unknown name throws IllegalArgumentException
        // and a null value throws NullPointerException.
        if(deserializedMessage.containsKey("applyTo"))
            discount.setApplyTo(DiscountApplyTo.valueOf((String) deserializedMessage.get("applyTo")));
        // Each date key is parsed only if present; its value is cast to String first, matching the
        // toString form written by intermediateMessage.
        if(deserializedMessage.containsKey("dateCreated"))
            discount.setDateCreated( SerializerUtils.parseObjectIntoLocalDateTime((String) deserializedMessage.get("dateCreated")));
        if(deserializedMessage.containsKey("validFrom"))
            discount.setValidFrom(SerializerUtils.parseObjectIntoLocalDateTime((String) deserializedMessage.get("validFrom")));
        if(deserializedMessage.containsKey("validUntil"))
            discount.setValidUntil(SerializerUtils.parseObjectIntoLocalDateTime((String) deserializedMessage.get("validUntil")));
        // String fields
        discount.setCouponCode((String) deserializedMessage.get("couponCode"));
        // Big Decimal fields
        discount.setMinimunOrderValue(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("minimunOrderValue")));
        discount.setMaximunDiscountAmount(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("maximunDiscountAmount")));
        // userService is inherited from BaseSerializer; this class has no setter for it.
        discount.setOwner((User) hidrateObject("owner", userService, deserializedMessage));
        
        // Places are appended to the collection returned by getPlace(), so a fresh instance must
        // already hold a mutable collection there; entries without in_place are skipped.
        if(deserializedMessage.containsKey("place")){
            List<Map<String,Object>> relatedPlaces = (List<Map<String,Object>>) deserializedMessage.get("place");
            for (Map<String, Object> placeMap : relatedPlaces) {
                if(placeMap.containsKey("in_place")){
                    Place place = (Place) hidrateObject("in_place", placeService, placeMap);
                    discount.getPlace().add(place);
                }
            }
        }
        discount.setAddToOperation((Boolean) deserializedMessage.get("addToOperation"));
        discount.setParentDiscount((Discount) hidrateObject("parentDiscount",discountService, deserializedMessage));
        
        // Each related discount is resolved through discountService and added with
        // addRelatedDiscount; entries lacking the discount key are skipped.
        if(deserializedMessage.containsKey("relatedDiscounts")){
            List<Map<String,Object>> relatedDiscounts = (List<Map<String,Object>>) deserializedMessage.get("relatedDiscounts");
            for (Map<String, Object> discounts : relatedDiscounts) {
                if(discounts.containsKey("discount")){
                    discount.addRelatedDiscount((Discount) hidrateObject("discount",discountService, discounts));
                }
            }
        }
        
        // Each window is rebuilt whole and no field is optional. dayOfWeek must be an Integer from
        // 1 to 7 (2 gives TUESDAY, anything else makes DayOfWeek.of throw DateTimeException), and
        // the hours must parse as LocalTime.
        if(deserializedMessage.containsKey("applicabilitys")){
            List<Map<String,Object>> applicabilitys = (List<Map<String,Object>>) deserializedMessage.get("applicabilitys");
            for (Map<String, Object> applicability : applicabilitys) {
                DiscountApplicability appli = new DiscountApplicability();
                appli.setUuid(UUID.fromString((String)applicability.get("uuid")));
                appli.setDayOfWeek(DayOfWeek.of((Integer) applicability.get("dayOfWeek")));
                appli.setFromHour(LocalTime.parse((String)applicability.get("fromHour")));
                appli.setUntilHour(LocalTime.parse((String)applicability.get("untilHour")));
                discount.addApplicability(appli);
            }
        }
        
        discount.setDelete((Boolean) deserializedMessage.get("delete"));
        // maxUsePerOp is decoded as a BigDecimal like the other amounts.
        discount.setMaxUsePerOp(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("maxUsePerOp")));
        discount.setDescription((String) deserializedMessage.get("description"));
        return discount;
    }
    
    /**
     * Loads the named class without running its static initializers (the false flag) and creates
     * it through the no-argument constructor. asSubclass throws ClassCastException for a class
     * outside the Discount hierarchy, while a missing class and instantiation or access failures
     * are logged. Either of the last two failures leaves the result null.
     */
    private Discount createInstanceObject(String className) {
        Class<?> c = null;
        try {
            c = Class.forName(className, false, DiscountSerializer.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        Discount discounts = null;
        try {
            discounts = c.asSubclass(Discount.class).newInstance();
        } catch (InstantiationException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        } catch (IllegalAccessException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        return discounts;
    }

    /**
     * Returns true once save returns; exceptions from save propagate.
     */
    @Override
    public Boolean saveDeserializedObject(Discount object) {
        discountService.save(object);
        return true;
    }

    @Override
    public String getTypeName() {
        // Reads the shared field once, so the null check and getClass act on the same value even
        // if another intermediateMessage call replaces the field in between.
        Discount current = discount;
        return current != null ? current.getClass().getName() : Discount.class.getName();
    }
    
}
