/*
 * Splits a line price into a base amount and two taxes, iva and ieps, or builds a gross price from
 * a base by adding them, then writes the amounts, rates and unit price back onto an OperationItem.
 * Each public entry point picks a unit price and quantity, multiplies them, and hands the total to
 * one of two private helpers, which fill the shared fields priceBase, iva, ieps and either
 * priceWithoutIeps or priceWithIepss. The entry point then reads those fields to derive the unit
 * price, so an instance holds per-call state, and values from one call stay in any field the next
 * call's path does not overwrite. Intermediate math runs at scale 12 with HALF_EVEN rounding, and
 * stored results are rounded to scale 6.
 */
package io.tellevan.UltimatePOS.util;

import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.WaySaleItem;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TransferredTaxes {
	/**
	 * Working amounts for one line total, not per unit; the private helpers write them and the
	 * public methods read them back right after.
	 */
	private BigDecimal priceBase;
	private BigDecimal priceBasePartial;
	private BigDecimal priceWithoutIeps;
	private BigDecimal priceWithIepss;
	private BigDecimal iva;
	private BigDecimal ieps;

	private BigDecimal unitPrice;

	/**
	 * SCALE_MATH is used for every intermediate division and rounding, SCALE_RETULT only when
	 * values are written onto the OperationItem.
	 */
	private static final int SCALE_MATH = 12;
	private static final int SCALE_RETULT = 6;
	private static final BigDecimal ONE = BigDecimal.valueOf(1.00);
	private static final BigDecimal NEGATIVE_ONE = BigDecimal.valueOf(-1);
	private static final BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * Every field starts at zero with scale 12, so reading one before any calculation gives zero
	 * rather than null.
	 */
	public TransferredTaxes() {
		priceBase = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
		priceBasePartial = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
		priceWithoutIeps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
		priceWithIepss = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
		iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
		ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
		unitPrice = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
	}

	/**
	 * A null taxesIncluded flag is treated like false, so such items get taxes added on top of the
	 * price.
	 */
	public void solve(OperationItem saleItem, Presentation item) {
		if (Boolean.TRUE.equals(item.getItem().isTaxesIncluded()))
			calculateTaxesIncluded(saleItem, item);
		else
			calculateTaxesNotIncluded(saleItem, item);
	}

	public void solveOverOperationItem(OperationItem saleItem, Presentation item) {
		if (Boolean.TRUE.equals(item.getItem().isTaxesIncluded()))
			calculateTaxesIncludedOverOperationItem(saleItem, item);
		else
			calculateTaxesNotIncludedOverOperationItem(saleItem, item);
	}

	/**
	 * The caller's typePrice flag chooses the path instead of the item's flag; the price still
	 * comes from the operation item, net of its discount.
	 */
	public void solveOverOperationItemOnBuy(OperationItem saleItem, Presentation item, boolean typePrice) {
		if (typePrice)
			calculateTaxesIncludedOverOperationItem(saleItem, item);
		else
			calculateTaxesNotIncludedOverOperationItem(saleItem, item);
	}

	/**
	 * The caller's flag chooses the path; the price comes from the operation item's itemPrice and
	 * the quantity from quantityReceived.
	 */
	public void solveOverOperationItemBuy(OperationItem saleItem, Presentation item, boolean typePrice) {
		if (typePrice)
			calculateTaxesIncludedOverItemPrice(saleItem, item);
		else
			calculateTaxesNotIncludedOverItemPrice(saleItem, item);
	}

	public void calculateTaxesIncluded(OperationItem saleItem, Presentation item) {

		// The presentation's price is the default, so the item's stored unit price is ignored
		// unless the line is a DISCOUNT sale.
		BigDecimal lunitPrice = item.getUnitPrice();

		BigDecimal quantity = saleItem.getQuantity();

		if (saleItem.getWaySale() == WaySaleItem.DISCOUNT) {
			lunitPrice = saleItem.getUnitPrice();
		}

		BigDecimal pricePerQuantity = getUnitPricePerQuantity(lunitPrice, quantity);

		calculateTaxesIncluded(saleItem, item, pricePerQuantity);

		// Rebuilds the gross total from its parts, which matches pricePerQuantity up to rounding:
		// 116 with iva 0.16 and ieps 0.08 gives 92.592592592593 + 7.407407407407 + 16 = 116.
		unitPrice = priceWithoutIeps.add(ieps).add(iva).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);

		// Turns the line total back into a per-unit price; a zero quantity throws
		// ArithmeticException here.
		unitPrice = unitPrice.divide(quantity, SCALE_MATH, RoundingMode.HALF_EVEN);

		saleItem.setIvaGenerated(iva.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setIepsGenerated(ieps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		// Item price always comes from the presentation, even when a DISCOUNT sale priced the line
		// from the operation item.
		saleItem.setItemPrice(item.getUnitPrice().setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setPriceBase(priceWithoutIeps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setUnitPrice(unitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));
	}

	public void calculateTaxesIncludedOverOperationItem(OperationItem saleItem, Presentation item) {

		BigDecimal lunitPrice = saleItem.getUnitPrice();

		BigDecimal quantity = saleItem.getQuantity();

		// The discount is a line total spread over the units: unit price 50, quantity 2 and
		// discount 10 give 50 - 5 = 45 per unit and a total of 90.
		if (saleItem.getDiscount() != null && saleItem.getDiscount().compareTo(ZERO) > 0) {
			lunitPrice = lunitPrice
					.subtract(saleItem.getDiscount().divide(quantity, SCALE_MATH, RoundingMode.HALF_EVEN));
		}

		BigDecimal pricePerQuantity = getUnitPricePerQuantity(lunitPrice, quantity);

		// With no presentation no tax applies: both taxes are zero, both stored rates are -1 and
		// the whole total is the base.
		if (item != null)
			calculateTaxesIncluded(saleItem, item, pricePerQuantity);
		else {
			priceBase = lunitPrice.multiply(quantity).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
			priceWithoutIeps = priceBase;
			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
		}

		unitPrice = priceWithoutIeps.add(ieps).add(iva).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);

		unitPrice = unitPrice.divide(quantity, SCALE_MATH, RoundingMode.HALF_EVEN);

		saleItem.setIvaGenerated(iva.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setIepsGenerated(ieps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		// Without a presentation price, the discounted unit price is stored as the item price.
		if (item != null && item.getUnitPrice() != null)
			saleItem.setItemPrice(item.getUnitPrice().setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));
		else
			saleItem.setItemPrice(lunitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setPriceBase(priceWithoutIeps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setUnitPrice(unitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));
	}

	public void calculateTaxesNotIncluded(OperationItem saleItem, Presentation item) {

		BigDecimal lunitPrice = item.getUnitPrice();

		BigDecimal quantity = saleItem.getQuantity();

		if (saleItem.getWaySale() == WaySaleItem.DISCOUNT) {
			lunitPrice = saleItem.getUnitPrice();
		}

		BigDecimal pricePerQuantity = getUnitPricePerQuantity(lunitPrice, quantity);

		calculateTaxesNotIncluded(saleItem, item, pricePerQuantity);

		// Gross total is the base plus ieps plus iva: base 100 with ieps 0.08 and iva 0.16 gives
		// 108 + 17.28 = 125.28.
		unitPrice = priceWithIepss.add(iva);

		unitPrice = unitPrice.divide(quantity, SCALE_MATH, RoundingMode.HALF_EVEN);

		saleItem.setIvaGenerated(iva.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setIepsGenerated(ieps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setItemPrice(item.getUnitPrice().setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		// Here priceBase is the amount before both taxes, while the taxes-included path stores
		// priceWithoutIeps as the base.
		saleItem.setPriceBase(priceBase.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setUnitPrice(unitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));
	}

	public void calculateTaxesNotIncludedOverOperationItem(OperationItem saleItem, Presentation item) {

		BigDecimal lunitPrice = saleItem.getUnitPrice();

		BigDecimal quantity = saleItem.getQuantity();

		if (saleItem.getDiscount() != null && saleItem.getDiscount().compareTo(ZERO) > 0) {
			// Same spreading of the line discount as in the taxes-included variant; a zero
			// quantity throws here before any tax math.
			lunitPrice = lunitPrice.subtract(saleItem.getDiscount().divide(saleItem.getQuantity(), SCALE_MATH, RoundingMode.HALF_EVEN));
		}

		BigDecimal pricePerQuantity = getUnitPricePerQuantity(lunitPrice, quantity);

		if (item != null)
			calculateTaxesNotIncluded(saleItem, item, pricePerQuantity);
		else {
			// No presentation: the discounted total becomes the base with both taxes zero and both
			// stored rates set to -1.
			priceBase = pricePerQuantity;
			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
			priceWithIepss = priceBase.add(ieps).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
		}

		unitPrice = priceWithIepss.add(iva);

		unitPrice = unitPrice.divide(quantity, SCALE_MATH, RoundingMode.HALF_EVEN);

		saleItem.setIvaGenerated(iva.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setIepsGenerated(ieps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		if (item != null && item.getUnitPrice() != null)
			saleItem.setItemPrice(item.getUnitPrice().setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));
		else
			saleItem.setItemPrice(lunitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setPriceBase(priceBase.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setUnitPrice(unitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));
	}

	/**
	 * Purchase-side variant: takes itemPrice and quantityReceived, leaves itemPrice unchanged and
	 * also stores the undivided line amount.
	 */
	public void calculateTaxesIncludedOverItemPrice(OperationItem saleItem, Presentation item) {
		BigDecimal lunitPrice = saleItem.getItemPrice();

		BigDecimal quantity = saleItem.getQuantityReceived();

		BigDecimal pricePerQuantity = getUnitPricePerQuantity(lunitPrice, quantity);

		if (item != null) {
			calculateTaxesIncluded(saleItem, item, pricePerQuantity);
		} else {
			priceBase = pricePerQuantity;
			iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
			priceWithoutIeps = priceBase;
			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
		}

		unitPrice = priceWithoutIeps.add(ieps).add(iva).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
		// A zero or negative total is kept as it is, so a zero total with zero quantity received
		// does not divide by zero.
		if (unitPrice.compareTo(ZERO) > 0) {
			unitPrice = unitPrice.divide(quantity, SCALE_MATH, RoundingMode.HALF_EVEN);
		}

		saleItem.setIvaGenerated(iva.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setIepsGenerated(ieps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setPriceBase(priceWithoutIeps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setUnitPrice(unitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		// Amount is the full gross line total, not the per-unit price.
		saleItem.setAmount(priceWithoutIeps.add(ieps).add(iva).setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

	}

	public void calculateTaxesNotIncludedOverItemPrice(OperationItem saleItem, Presentation item) {
		BigDecimal lunitPrice = saleItem.getItemPrice();
		BigDecimal quantity = saleItem.getQuantityReceived();

		BigDecimal pricePerQuantity = getUnitPricePerQuantity(lunitPrice, quantity);

		if (item != null)
			calculateTaxesNotIncluded(saleItem, item, pricePerQuantity);
		else {
			priceBase = pricePerQuantity;
			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
			priceWithIepss = priceBase.add(ieps).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
		}

		unitPrice = priceWithIepss.add(iva);
		// Same guard as the taxes-included variant: only a positive total is divided by the
		// quantity received.
		if (unitPrice.compareTo(ZERO) > 0) {
			unitPrice = unitPrice.divide(quantity, SCALE_MATH, RoundingMode.HALF_EVEN);
		}

		saleItem.setIvaGenerated(iva.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setIepsGenerated(ieps.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setPriceBase(priceBase.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		saleItem.setUnitPrice(unitPrice.setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));

		// Amount here is base plus both taxes, the gross total the price was built up to.
		saleItem.setAmount(priceBase.add(ieps).add(iva).setScale(SCALE_RETULT, RoundingMode.HALF_EVEN));
	}

	/**
	 * Strips taxes out of a gross total. iva comes off the gross first, then ieps off what
	 * remains, so 116 with rates 0.16 and 0.08 gives base 100, iva 16, priceWithoutIeps
	 * 92.592592592593 and ieps 7.407407407407.
	 */
	private void calculateTaxesIncluded(OperationItem saleItem, Presentation item, BigDecimal pricePerQuantity) {
		if (item.getItem().getIva() != null && item.getItem().getIeps() != null) {
			priceBasePartial = pricePerQuantity;

			priceBase = priceBasePartial.divide(
					item.getItem().getIva().getTaxrate().add(ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN)),
					SCALE_MATH, RoundingMode.HALF_EVEN);

			iva = priceBasePartial.subtract(priceBase).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(item.getItem().getIva().getTaxrate());

			priceWithoutIeps = priceBase.divide(
					item.getItem().getIeps().getTaxrate().add(ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN)),
					SCALE_MATH, RoundingMode.HALF_EVEN);

			ieps = priceBase.subtract(priceWithoutIeps);
			saleItem.setTaxrateIeps(item.getItem().getIeps().getTaxrate());
		} else if (item.getItem().getIeps() != null && item.getItem().getIva() == null) {
			// Only ieps applies, so the whole gross is divided by one plus the ieps rate.
			priceBase = pricePerQuantity;

			iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));

			priceWithoutIeps = priceBase
					.divide(item.getItem().getIeps().getTaxrate().add(ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN)),
							SCALE_MATH, RoundingMode.HALF_EVEN);

			ieps = priceBase.subtract(priceWithoutIeps);
			saleItem.setTaxrateIeps(item.getItem().getIeps().getTaxrate());
		} else if (item.getItem().getIva() != null && item.getItem().getIeps() == null) {
			priceBasePartial = pricePerQuantity;
			priceBase = priceBasePartial
					.divide(item.getItem().getIva().getTaxrate().add(ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN)),
							SCALE_MATH, RoundingMode.HALF_EVEN);

			// Only iva applies, so the base after removing iva is also the amount without ieps.
			iva = priceBasePartial.subtract(priceBase);
			saleItem.setTaxrateIva(item.getItem().getIva().getTaxrate());

			priceWithoutIeps = priceBase;

			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
		} else if (item.getItem().getIeps() == null && item.getItem().getIva() == null) {
			priceBase = pricePerQuantity;

			iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));

			priceWithoutIeps = priceBase;

			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
		}
	}

	/**
	 * Adds taxes on top of a pre-tax total and fills priceWithIepss, the reverse of the included
	 * helper; priceWithoutIeps is left untouched.
	 */
	private void calculateTaxesNotIncluded(OperationItem saleItem, Presentation item, BigDecimal pricePerQuantity) {
		if (item.getItem().getIeps() != null && item.getItem().getIva() != null) {
			priceBase = pricePerQuantity;

			ieps = priceBase.multiply(item.getItem().getIeps().getTaxrate()).setScale(SCALE_MATH,
					RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(item.getItem().getIeps().getTaxrate());

			priceWithIepss = priceBase.add(ieps).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);

			// iva is charged on the price including ieps, so with rates 0.08 and 0.16 a base of
			// 100 gives ieps 8 and iva 17.28.
			iva = priceWithIepss.multiply(item.getItem().getIva().getTaxrate()).setScale(SCALE_MATH,
					RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIva(item.getItem().getIva().getTaxrate());

		} else if (item.getItem().getIeps() != null && item.getItem().getIva() == null) {
			priceBase = pricePerQuantity;

			ieps = priceBase.multiply(item.getItem().getIeps().getTaxrate()).setScale(SCALE_MATH,
					RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(item.getItem().getIeps().getTaxrate());

			priceWithIepss = priceBase.add(ieps).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);

			iva = ZERO;

			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
		} else if (item.getItem().getIva() != null && item.getItem().getIeps() == null) {
			priceBase = pricePerQuantity;

			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));

			priceWithIepss = priceBase.add(ieps).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);

			iva = priceWithIepss.multiply(item.getItem().getIva().getTaxrate()).setScale(SCALE_MATH,
					RoundingMode.HALF_EVEN);

			saleItem.setTaxrateIva(item.getItem().getIva().getTaxrate());
		} else if (item.getItem().getIeps() == null && item.getItem().getIva() == null) {
			priceBase = pricePerQuantity;

			ieps = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
			saleItem.setTaxrateIeps(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));

			priceWithIepss = priceBase.add(ieps).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);

			iva = ZERO.setScale(SCALE_MATH, RoundingMode.HALF_EVEN);

			saleItem.setTaxrateIva(NEGATIVE_ONE.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));

		}
	}

	/**
	 * Line total before taxes at scale 12; a null price or quantity throws NullPointerException.
	 */
	private BigDecimal getUnitPricePerQuantity(BigDecimal lunitPrice, BigDecimal quantity) {
		return lunitPrice.multiply(quantity).setScale(SCALE_MATH, RoundingMode.HALF_EVEN);
	}
}
