/*
 * Applies a percentage to one line. The discount is the unit price times value/100 (rounded to 4
 * places) times the quantity, stored at 6 decimals. Taxes and the total over base price are then
 * recalculated, and the line is marked as promotional. Returns a set containing only that item.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Entity;

@Entity
public class PercentageDiscount extends Discount {

	@Override
	public Set<OperationItem> apply(OperationItem operationItem) {
		BigDecimal ONE_HUNDRED = new BigDecimal("100");
		Set<OperationItem> results = new LinkedHashSet<>();
		BigDecimal originalUnitPrice = operationItem.getUnitPrice();
		BigDecimal discountAmount = BigDecimal.ZERO;

		// A value of 10 becomes 0.1000, so a unit price of 12.50 gives 1.25 per unit.
		discountAmount = operationItem.getUnitPrice()
				.multiply(getDiscountValue().divide(ONE_HUNDRED, 4, RoundingMode.HALF_EVEN));
		// With quantity 3, the example gives a discount of 3.75 for the whole line.
		discountAmount = discountAmount.multiply(operationItem.getQuantity());
		
		originalUnitPrice.subtract(discountAmount);

		// Scaled to 6 decimals with half-even rounding before taxes and the total are recalculated
		// from it.
		operationItem.setDiscount(discountAmount.setScale(6, RoundingMode.HALF_EVEN));
		operationItem.calculateTaxesOverOperationItem();
		operationItem.setAmount(operationItem.calculateTotalOverBasePrice());
		operationItem.setPromotionated(true);
		results.add(operationItem);
		return results;
	}

}
