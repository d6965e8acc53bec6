/*
 * Percentage discount for lines split off under a parent RequirementBenefithDiscount, with a note
 * that is not persisted. filter accepts any item. filterAndPrepareItems splits a positive quantity
 * into a new line, records it in the supplied operations and marks the source as a father. apply
 * then discounts only lines that are not fathers.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Transient;

public class DetailDiscountOperation extends TriggeredDiscount {

	/**
	 * Marked transient, so the note lives only as long as the object.
	 */
	@Transient
	private String note;

	private static final long serialVersionUID = -6619826644640797541L;

	@Override
	public Collection<OperationItem> apply(OperationItem operationItem) {

		List<OperationItem> auxOpList = new ArrayList<OperationItem>(1);

		// Non-PERCENTAGE types return an empty list and leave the item untouched.
		switch (getDiscountType()) {
		case PERCENTAGE:

			operationItem.calculateTaxes();
			operationItem.setAmount(operationItem.calculateTotal());

			// A father line has its taxes and total recomputed but gets no discount and is not
			// returned.
			if (operationItem.isFatherOperationDiscount()) {
				return auxOpList;
			}

			operationItem.setPromotionated(true);
			// Example: value 15 on amount 40 gives 15 / 100 × 40 = 6, then the total is recomputed
			// over the base price.
			operationItem.setDiscount(
					getDiscountValue().divide(BigDecimal.valueOf(100.0)).multiply(operationItem.getAmount()));

			operationItem.calculateTaxesOverOperationItem();
			operationItem.setAmount(operationItem.calculateTotalOverBasePrice());

			auxOpList.add(operationItem);
			return auxOpList;
		default:
			break;
		}

		return auxOpList;

	}

	@Override
	public Boolean filter(OperationItem fatherItem, ApplicableDiscountsManager.Filterdeep deep) {

		return true;
	}

	@Override
	public Boolean filterAndPrepareItems(OperationItem fatherItem) {

		// The parent must be a RequirementBenefithDiscount; the cast throws ClassCastException
		// otherwise.
		RequirementBenefithDiscount parentDiscount = (RequirementBenefithDiscount) getParentDiscount();

		// Both bounds equal the item quantity, so any positive quantity passes the first test. The
		// full quantity is split off and the parent's counter is set to its maximum.
		BigDecimal remain = fatherItem.getQuantity();
		BigDecimal remainMin = fatherItem.getQuantity();

		BigDecimal opItemQuantity = fatherItem.getQuantity();
		if (opItemQuantity.compareTo(BigDecimal.ZERO) <= 0) {
			return false;
		}

		OperationItem opAux;
		if (remain.compareTo(opItemQuantity) <= 0) {
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getMaxBenefithItems());

			opAux = fatherItem.splitLineAccountByDiscountProcess(remain);

			opAux.setDiscountApplied(this);
			fatherItem.setFatherOperationDiscount(true);
			getSupplieOperations().add(opAux);

		} else if (remainMin.compareTo(opItemQuantity) <= 0) {

			parentDiscount.setSuppliedQuantityBen(parentDiscount.getMinBenefithtItems());
			fatherItem.setDiscountApplied(this);
			opAux = fatherItem.splitLineAccountByDiscountProcess(opItemQuantity);
			opAux.setDiscountApplied(this);
			getSupplieOperations().add(opAux);
		} else {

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

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
