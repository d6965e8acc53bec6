/*
 * Spring Data repository for Discount keyed by UUID, adding one lookup that takes a row lock on
 * the loaded discount.
 */
package io.tellevan.UltimatePOS.discount.repository;

import io.tellevan.UltimatePOS.discount.domain.Discount;

import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface DiscountRepository  extends PagingAndSortingRepository<Discount , UUID>{
	
	/**
	 * PESSIMISTIC_WRITE makes the lookup lock the row until the surrounding transaction ends, so
	 * it needs an active transaction.
	 */
	@Lock(LockModeType.PESSIMISTIC_WRITE)
	Discount getForUpdateByUuid(UUID uuid);
	
	

}
