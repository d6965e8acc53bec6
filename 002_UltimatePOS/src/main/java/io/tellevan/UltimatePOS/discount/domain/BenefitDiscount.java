/*
 * Handles the benefit side of a requirement/benefit promotion. Both filter methods accept an item
 * only when it matches the discount's presentation or category. They then count the item's
 * quantity against the parent RequirementBenefithDiscount's benefit quota, kept in the parent's
 * supplied-benefit counter so it carries over between calls. filterAndPrepareItems also splits the
 * line and records the resulting items in the supplied operations, marking the source as a father
 * when only part is taken. apply then prices each item with a percentage discount and leaves
 * father items undiscounted.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Entity;

@Entity
public class BenefitDiscount extends TriggeredDiscount {

	private static final long serialVersionUID = -6619826644640797541L;

	@Override
	public Collection<OperationItem> apply(OperationItem operationItem) {

		// Only PERCENTAGE changes the price; any other type returns the item unchanged apart from
		// the promotion flag.
		switch (getDiscountType()) {
		case PERCENTAGE:

			operationItem.setPromotionated(true);

			operationItem.calculateTaxes();
			operationItem.setAmount(operationItem.calculateTotal());

			// A father item keeps its recomputed total with no reduction, so only split-off lines
			// are discounted. Example: value 10 on amount 50 gives 10 / 100 × 50 = 5, then the
			// total is recomputed over the base price.
			if (!operationItem.isFatherOperationDiscount()) {
				operationItem.setDiscount(
						getDiscountValue().divide(BigDecimal.valueOf(100.0)).multiply(operationItem.getAmount()));

				operationItem.calculateTaxesOverOperationItem();
				operationItem.setAmount(operationItem.calculateTotalOverBasePrice());
			}

			break;

		default:
			break;
		}

		List<OperationItem> auxOpList = new ArrayList<OperationItem>(1);
		auxOpList.add(operationItem);

		operationItem.setPromotionated(true);

		return auxOpList;

	}

	@Override
	public Boolean filter(OperationItem fatherItem, ApplicableDiscountsManager.Filterdeep deep) {

		// Items matching neither presentation nor category are rejected before the parent's
		// counter is touched.
		boolean banIsProduct = filterPresentationRelated(fatherItem) || filterCategorynRelated(fatherItem);

		if (!banIsProduct)
			return false;

		// The parent must be a RequirementBenefithDiscount; the cast throws ClassCastException
		// otherwise.
		RequirementBenefithDiscount parentDiscount = (RequirementBenefithDiscount) getParentDiscount();

		setSatistyfilter(true);

		// Room left up to the maximum and up to the minimum, both measured from what has already
		// been supplied.
		BigDecimal remainMax = parentDiscount.getMaxBenefithItems().subtract(parentDiscount.getSuppliedQuantityBen());
		BigDecimal remainMin = parentDiscount.getMinBenefithtItems()
				.subtract(parentDiscount.getSuppliedQuantityBen());

		BigDecimal opItemQuantity = fatherItem.getQuantity();
		// A zero or negative quantity is rejected after the satisfied flag has already been set.
		if (opItemQuantity.compareTo(BigDecimal.ZERO) <= 0) {
			return false;
		}
		// Reaching the maximum only marks the quota full here; this method does not split the line
		// in that case.
		if (remainMax.compareTo(opItemQuantity) <= 0) {
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getMaxBenefithItems());

		} else if (remainMin.compareTo(opItemQuantity) <= 0) {
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getSuppliedQuantityBen().add(opItemQuantity));
		} else {
			fatherItem.splitLineAccountByDiscountProcess(opItemQuantity);
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getSuppliedQuantityBen().add(opItemQuantity));
		}

		return true;

	}

	@Override
	public Boolean filterAndPrepareItems(OperationItem fatherItem) {

		boolean banIsProduct = filterPresentationRelated(fatherItem) || filterCategorynRelated(fatherItem);

		if (!banIsProduct)
			return false;

		setSatistyfilter(true);

		RequirementBenefithDiscount parentDiscount = (RequirementBenefithDiscount) getParentDiscount();

		BigDecimal remain = parentDiscount.getMaxBenefithItems().subtract(parentDiscount.getSuppliedQuantityBen());
		BigDecimal remainMin = parentDiscount.getMinBenefithtItems()
				.subtract(parentDiscount.getSuppliedQuantityBen());

		BigDecimal opItemQuantity = fatherItem.getQuantity();
		if (opItemQuantity.compareTo(BigDecimal.ZERO) <= 0) {
			return false;
		}

		OperationItem opAux;
		// Example: max 3, supplied 1, quantity 5 gives remain 2 ≤ 5. The counter becomes 3, two
		// units are split off and discounted, and the rest stays in the father.
		if (remain.compareTo(opItemQuantity) <= 0) {
			// only the remaining benefit quantity is split off and discounted
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getMaxBenefithItems());

			opAux = fatherItem.splitLineAccountByDiscountProcess(remain);

			opAux.setDiscountApplied(this);
			fatherItem.setFatherOperationDiscount(true);
			getSupplieOperations().add(opAux);

		} else if (remainMin.compareTo(opItemQuantity) <= 0) {

			// Example: max 5, min 2, supplied 0, quantity 3 fails the maximum test but meets the
			// minimum, so all three units are counted and split into a discounted line.
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getSuppliedQuantityBen().add(opItemQuantity));
			fatherItem.setDiscountApplied(this);
			opAux = fatherItem.splitLineAccountByDiscountProcess(opItemQuantity);
			opAux.setDiscountApplied(this);
			getSupplieOperations().add(opAux);
		} else {

			// Below the minimum the quantity is still counted. If the father keeps real quantity
			// after the split, the father itself is recorded once, and the contains check prevents
			// duplicates; otherwise the split line is recorded.
			fatherItem.setDiscountApplied(this);
			opAux = fatherItem.splitLineAccountByDiscountProcess(opItemQuantity);

			if (fatherItem.getRealQuantity().compareTo(BigDecimal.ZERO) > 0) {
				if (!getSupplieOperations().contains(fatherItem))
					getSupplieOperations().add(fatherItem);

			} else {
				getSupplieOperations().add(opAux);
				opAux.setDiscountApplied(this);
			}
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getSuppliedQuantityBen().add(opItemQuantity));
		}

		return true;
	}
}
