package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Entity;

@Entity
public class PercentageDiscountOperation extends Discount {

	@Override
	public Set<OperationItem> apply(OperationItem operationItem) {
		final BigDecimal ONE_HUNDRED = new BigDecimal("100");
		Set<OperationItem> results = new LinkedHashSet<>();
		

		final BigDecimal originalUnitPrice = operationItem.getUnitPrice();

		BigDecimal discountAmount = BigDecimal.ZERO;

		// The percentage is divided by 100 at scale 4 before multiplying, and the discount is for
		// the whole line. For example, a value of 15 becomes 0.1500, so a unit price of 20.00 and
		// a quantity of 3 give a discount of 9.000000.
		discountAmount = operationItem
							.getUnitPrice()
							.multiply(this.getDiscountValue().divide(ONE_HUNDRED, 4, RoundingMode.HALF_EVEN))
							.multiply(operationItem.getQuantity());	

		originalUnitPrice.subtract(discountAmount);

		BigDecimal originalDiscount = operationItem.getDiscount();
		// Taxes are recomputed while the item holds only this discount, and the earlier discount
		// is added back afterwards.
		operationItem.setDiscount(discountAmount);
		operationItem.calculateTaxesOverOperationItem();

		originalDiscount = originalDiscount.add(operationItem.getDiscount());

		operationItem.setDiscount(originalDiscount.setScale(6, RoundingMode.HALF_EVEN));

		operationItem.setAmount(operationItem.calculateTotalOverBasePrice());
		results.add(operationItem);
		return results;
	}
}
