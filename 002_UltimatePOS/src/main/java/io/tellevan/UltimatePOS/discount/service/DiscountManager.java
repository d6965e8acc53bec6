/*
 * Contract for a component that filters candidate discounts against operation items, keeps lists
 * of applied discounts (all, parents, children, and those from the database), and applies or
 * deletes them for an operation or a single item. clear() exists to reset whatever state those
 * lists hold between uses.
 */
package io.tellevan.UltimatePOS.discount.service;

import io.tellevan.UltimatePOS.discount.domain.ApplicableDiscountsManager;
import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public interface DiscountManager {


	/**
	 * The Filterdeep value from ApplicableDiscountsManager sets how deep the filtering goes over
	 * the iterator of candidates.
	 */
	List<Discount> startFilter(Iterator<Discount> discounts, List<OperationItem> opItems, ApplicableDiscountsManager.Filterdeep deep);

	void clear();

	List<Discount> getDiscountsToApply();

	List<DiscountItem> getAppliedDiscounts();

	List<DiscountItem> getAppliedDiscountsParents();

	List<DiscountItem> getAppliedDiscountsChilds();

	List<DiscountItem> getAppliedDiscountsDB();

	List<OperationItem> applyDiscount(Operation operation);

	/**
	 * IllegalStateException is unchecked, so this throws clause only documents the failure;
	 * callers are not forced to catch it.
	 */
	List<OperationItem> applyDiscount(OperationItem item, Operation operation) throws IllegalStateException;

	List<OperationItem> applyDiscount(UUID discountItemUUID, OperationItem item, Operation operation) throws IllegalStateException;

	void deleteDiscountInMemory(OperationItem item, Operation op);

	/**
	 * Deletion from storage takes the root item and its children explicitly, unlike the in-memory
	 * variant, which takes only the item and operation.
	 */
	void deleteDiscountDB(OperationItem item, Operation op, DiscountItem root, List<DiscountItem> childs);

}
