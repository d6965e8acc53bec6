/*
 * Extends DiscountSerializer for RequirementBenefithDiscount. In both directions the parent
 * handles the shared discount fields, and this class then adds or reads the two benefit-item
 * limits, maxBenefithItems and minBenefithtItems.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.RequirementBenefithDiscount;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class RequirementBenefitDiscountSerializer extends DiscountSerializer implements DomainObjectSerializer<Discount>
{

    @Override
    public Discount deserializeMessage(Map<String, Object> deserializedMessage)
    {

        // The cast assumes the parent built a RequirementBenefithDiscount from this message;
        // otherwise it throws ClassCastException.
        RequirementBenefithDiscount discount = (RequirementBenefithDiscount) super.deserializeMessage(deserializedMessage);

        discount.setMaxBenefithItems(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("maxBenefithItems")));

        discount.setMinBenefithtItems(SerializerUtils.parseObjectIntoBigDecimal(deserializedMessage.get("minBenefithtItems")));

        return discount;
    }

    @Override
    public Map<String, Object> intermediateMessage(Discount discount,
            MessageAction messageAction, UUID uuid)
    {
        // The key spellings, including minBenefithtItems, must match exactly between this method
        // and deserializeMessage.
        Map<String, Object> message = super.intermediateMessage(discount, messageAction, uuid);

        RequirementBenefithDiscount requirementBenefithDiscount = (RequirementBenefithDiscount) discount;
        message.put("maxBenefithItems", requirementBenefithDiscount.getMaxBenefithItems());
        message.put("minBenefithtItems", requirementBenefithDiscount.getMinBenefithtItems());

        return message;
    }

}
