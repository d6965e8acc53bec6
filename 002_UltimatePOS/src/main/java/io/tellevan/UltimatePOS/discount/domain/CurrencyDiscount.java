/*
 * Takes a fixed amount off one line's unit price, recomputes its taxes and total, and returns the
 * line as the only element.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Entity;

@Entity
public class CurrencyDiscount extends Discount {

	@Override
	public Set<OperationItem> apply(OperationItem operationItem) {

		Set<OperationItem> results = new LinkedHashSet<>();

		BigDecimal originalUnitPrice = operationItem.getUnitPrice();
		BigDecimal discountAmount = getDiscountValue();
		operationItem.setDiscount(discountAmount);
		// Example: unit price 20 and value 5 give a unit price of 15, and the discount field
		// records 5.
		operationItem.setUnitPrice(originalUnitPrice.subtract(discountAmount));

		operationItem.calculateTaxesOverOperationItem();
		operationItem.setAmount(operationItem.calculateTotal());

		results.add(operationItem);

		return results;
	}
}
