/*
 * Triggered discount that spreads its value over a list of operation items. For each item, apply
 * recomputes taxes and total first. Items not flagged as the father of a discount then get a
 * discount, which is added to the discount item's amount, and are re-totalled over the base price.
 * filterAndPrepareItems splits a father line and records the split-off line in the supplied
 * operations. It also updates the supplied benefit quantity on the parent
 * RequirementBenefithDiscount. filter accepts every item.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Transient;

public class GeneralDiscountOperation extends TriggeredDiscount {

	/**
	 * Transient, so the note is never persisted.
	 */
	@Transient
	private String note;

	private static final long serialVersionUID = -6619826644640797541L;

	@Override
	public Collection<OperationItem> apply(List<OperationItem> items, DiscountItem discountItem) {
		// Holds only the items that received a discount, so any type other than PERCENTAGE or
		// CURRENCY returns it empty.
		List<OperationItem> auxOpList = new ArrayList<>(1);
		switch (getDiscountType()) {
		case PERCENTAGE:

			for (OperationItem operationItem : items) {
				operationItem.calculateTaxes();
				operationItem.setAmount(operationItem.calculateTotal());

				if (!operationItem.isFatherOperationDiscount()) {
					operationItem.setPromotionated(true);

					// Dividing by 100.0 always terminates, so it cannot throw. A value of 15 on an
					// amount of 200 gives 0.15 × 200 = 30.
					operationItem.setDiscount(getDiscountValue().divide(BigDecimal.valueOf(100.0))
							.multiply(operationItem.getAmount()));
					// Requires the discount item's amount to be non-null, because each item's
					// discount is added onto it.
					discountItem.setAmount(discountItem.getAmount().add(operationItem.getDiscount()));

					operationItem.calculateTaxesOverOperationItem();
					operationItem.setAmount(operationItem.calculateTotalOverBasePrice());
					auxOpList.add(operationItem);
				}

			}
			break;
		case CURRENCY:

			// The total is summed from amounts as they stand, before the loop below recomputes
			// each item's taxes and total.
			BigDecimal total = BigDecimal.ZERO;
			for (OperationItem operationItem : items) {
				total = total.add(operationItem.getAmount());
			}
			BigDecimal value = getDiscountValue();
			// A value larger than the summed amounts is rejected. If both the total and the value
			// are zero, the division below throws ArithmeticException.
			if (total.compareTo(value) < 0) {
				throw new IllegalStateException(
						"El monto a descontar excede el total disponible para aplicar el descuento.");
			}
			// spread the discount over the items in proportion to their amounts
			for (OperationItem operationItem : items) {
				// The share is rounded to 6 places. Amounts 30 and 70 with a value of 10 give
				// shares 0.300000 and 0.700000, and discounts 3 and 7. Three equal amounts give
				// 0.333333 each, so the discounts sum to 9.99999.
				BigDecimal amount = operationItem.getAmount().divide(total, 6, RoundingMode.HALF_EVEN);
				BigDecimal discount = amount.multiply(value);

				operationItem.calculateTaxes();
				operationItem.setAmount(operationItem.calculateTotal());

				// Father lines are re-totalled but get no discount and are left out of the result.
				if (!operationItem.isFatherOperationDiscount()) {

					operationItem.setPromotionated(true);
					operationItem.setDiscount(discount);
					discountItem.setAmount(discountItem.getAmount().add(operationItem.getDiscount()));

					operationItem.calculateTaxesOverOperationItem();
					operationItem.setAmount(operationItem.calculateTotalOverBasePrice());
					auxOpList.add(operationItem);

				}
			}
			break;

		}
		return auxOpList;
	}

	/**
	 * Accepts every item, whatever the depth.
	 */
	@Override
	public Boolean filter(OperationItem fatherItem, ApplicableDiscountsManager.Filterdeep deep) {
		return true;
	}

	/**
	 * Requires the parent discount to be a RequirementBenefithDiscount, because the cast throws
	 * ClassCastException otherwise.
	 */
	@Override
	public Boolean filterAndPrepareItems(OperationItem fatherItem) {

		// Father OperationItem validations

		RequirementBenefithDiscount parentDiscount = (RequirementBenefithDiscount) getParentDiscount();
		// All three values start as the father line's quantity.
		BigDecimal remain = fatherItem.getQuantity();
		BigDecimal remainMin = fatherItem.getQuantity();
		BigDecimal opItemQuantity = fatherItem.getQuantity();
		// A line with zero or negative quantity is rejected before any split.
		if (opItemQuantity.compareTo(BigDecimal.ZERO) <= 0) {
			return false;
		}

		// Sets the supplied benefit quantity to the parent's maximum. It splits remain units off
		// into a new line tagged with this discount, and flags the father so that apply skips it.
		if (remain.compareTo(opItemQuantity) <= 0) {
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getMaxBenefithItems());

			OperationItem opAux = fatherItem.splitLineAccountByDiscountProcess(remain);

			opAux.setDiscountApplied(this);
			fatherItem.setFatherOperationDiscount(true);
			getSupplieOperations().add(opAux);

		} else if (remainMin.compareTo(opItemQuantity) <= 0) {
			parentDiscount.setSuppliedQuantityBen(parentDiscount.getMinBenefithtItems());

			fatherItem.setDiscountApplied(this);
			OperationItem opAux = fatherItem.splitLineAccountByDiscountProcess(opItemQuantity);

			opAux.setDiscountApplied(this);
			getSupplieOperations().add(opAux);

		} else {
			fatherItem.setDiscountApplied(this);
			OperationItem opAux = fatherItem.splitLineAccountByDiscountProcess(opItemQuantity);

			// If the father still has real quantity it stays in the supplied list, added only
			// once. Otherwise the split-off line is added instead.
			if (fatherItem.getRealQuantity().compareTo(BigDecimal.ZERO) > 0) {
				if (!getSupplieOperations().contains(fatherItem)) {
					getSupplieOperations().add(fatherItem);
				}
			} else {
				getSupplieOperations().add(opAux);
				opAux.setDiscountApplied(this);
			}

			// Adds this line's quantity to the running supplied total.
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
