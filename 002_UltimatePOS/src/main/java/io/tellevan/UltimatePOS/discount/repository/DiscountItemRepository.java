/*
 * Spring Data repository for DiscountItem rows keyed by UUID, with JPQL lookups by operation,
 * operation item, discount and parent item. Deleted items are handled as a flag rather than row
 * removal: most lookups skip rows whose deleted flag is set, and the bulk update sets that flag.
 */
package io.tellevan.UltimatePOS.discount.repository;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface DiscountItemRepository extends PagingAndSortingRepository<DiscountItem, UUID> {
	
	@Query("from DiscountItem dscItem where dscItem.operation =:op and dscItem.deleted=false")
	Iterable<DiscountItem> findByOperation(@Param("op") Operation op);
	
	@Query("from DiscountItem dscItem where dscItem.operationItem =:opItem and dscItem.deleted=false")
	Iterable<DiscountItem> findByOperationItem(@Param("opItem") OperationItem opItem);
	
	@Query("from DiscountItem dscItem where dscItem.discount =:discount and dscItem.deleted=false")
	Iterable<DiscountItem> findByDiscount(@Param("discount") Discount discount);
	
	/**
	 * Unlike the three queries above, this one has no deleted=false condition, so children already
	 * flagged as deleted are returned too.
	 */
	@Query("from DiscountItem dscItem where dscItem.parentDiscountItem =:discItem")
	Iterable<DiscountItem> findByParentDiscountItem(@Param("discItem") DiscountItem discItem);
	
	Page<DiscountItem> findByRelatedDiscountItems(@Param("discItem") DiscountItem discItem, Pageable pageable);
	
	/**
	 * Bulk JPQL update that flags every item whose own uuid is in the list. clearAutomatically
	 * empties the persistence context afterwards, so entities loaded earlier are not read back
	 * with their old deleted value.
	 */
	@Modifying(clearAutomatically = true)
	@Query("update DiscountItem dscItem set dscItem.deleted = true where dscItem.uuid in (:idDicount)")
	void deleteDiscountItemsByDiscount(@Param("idDicount") List<UUID> uuidDiscount);
	
	
	
	
}
