/*
 * Splits an operation line into an undiscounted remainder and a discounted line. The minimum order
 * value acts as the group size: the quantity modulo that size stays at full price on the original
 * item, and the rest moves to a new DISCOUNT line at a reduced unit price. The result is an
 * ordered set, with the original item first when it is kept.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.WaySaleItem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Entity;

@Entity
public class NTimesMDiscount extends Discount{

	@Override
	public Set<OperationItem> apply(OperationItem operationItem) {
		Set<OperationItem> results = new LinkedHashSet<>();
		results.add(operationItem);
		BigDecimal quantity = operationItem.getQuantity();
		// Quantity 7 with group size 3 leaves 1 unit on the original line and 6 on the discounted
		// one. With quantity 6 the remainder is zero, so the original line is dropped. A group
		// size of zero makes remainder throw ArithmeticException.
		BigDecimal itemsWithuotDiscount = quantity.remainder(getMinimunOrderValue());
		if (itemsWithuotDiscount.compareTo(BigDecimal.ZERO)>0) {
			operationItem.setQuantity(itemsWithuotDiscount);
			operationItem.calculateTaxesOverOperationItem();
			operationItem.setAmount(operationItem.calculateTotal());
		}else {
			results.remove(operationItem);
		}
		OperationItem operationWithDiscount =new OperationItem();
		// The unit price is unaffected by the quantity change above, so it still holds the full
		// price.
		BigDecimal originalUnitPrice = operationItem.getUnitPrice();
		// Price 10 with value 2 takes 5 off, leaving 5. The divide uses decimal128 precision,
		// so a result that does not terminate, such as 10 divided by 3, is rounded.
		BigDecimal discountAmount = operationItem.getUnitPrice().divide(getDiscountValue(), MathContext.DECIMAL128);
		BigDecimal newPrice = originalUnitPrice.subtract(discountAmount);
		operationWithDiscount.setUnitPrice(newPrice);
		// Uses the quantity captured before the original line was shortened.
		operationWithDiscount.setQuantity(quantity.subtract(itemsWithuotDiscount));
		operationWithDiscount.setPresentation(operationItem.getPresentation());
		// The description comes from this discount's own presentation, not from the line's
		// presentation.
		operationWithDiscount.setDescription(getPresentation().getItem().getDescription());
		operationWithDiscount.setWaySale(WaySaleItem.DISCOUNT);
		operationWithDiscount.calculateTaxes();
		operationWithDiscount.setAmount(operationWithDiscount.calculateTotal());
		results.add(operationWithDiscount);
		return results;
	}

}
