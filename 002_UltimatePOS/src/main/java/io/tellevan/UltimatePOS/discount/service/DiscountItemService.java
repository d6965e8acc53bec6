/*
 * Contract for the discount-item service: lookups by operation, operation item, discount and
 * parent, deletion by flag, and reflectDiscount, which moves discount items from one set of
 * operation items to another. It extends MessageSupportService with String identifiers.
 */
package io.tellevan.UltimatePOS.discount.service;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.service.MessageSupportService;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;

public interface DiscountItemService extends MessageSupportService<DiscountItem , String> {
	
	public Collection<DiscountItem> getDiscountByOperation(Operation op);
	
	public Collection<DiscountItem> getDiscountByOperationItem(OperationItem op);
	
	public Collection<DiscountItem> getDiscountByDiscount(Discount discount);
	
	public Collection<DiscountItem> getChildsDiscounts(DiscountItem discItem);
	
	/**
	 * Takes a Pageable, so only one page of results comes back per call rather than the full set.
	 */
	public Collection<DiscountItem> getFatherDiscount(DiscountItem discItem, Pageable page);
	
	public void logicDelete(DiscountItem discItem);
	
	/**
	 * The list holds the UUIDs of the items to flag, as the repository update matches them against
	 * each item's own uuid.
	 */
	public void deleteDiscountItemByRelatedDiscount(List<UUID> uuidDiscount);
	
	public void reflectDiscount(List<OperationItem> origin, List<OperationItem> replacement, Operation op);

}
