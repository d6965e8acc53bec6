/*
 * Spring Data paging repository for PaymentMethod. It has lookups by name and owner, plus a locked
 * fetch by uuid.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.List;
import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface PaymentMethodRepository extends PagingAndSortingRepository<PaymentMethod, UUID> {
    public PaymentMethod findByName(String name);
    /**
     * Results come sorted by satCode in ascending order.
     */
    public List<PaymentMethod> findByOwnerOrderBySatCodeAsc(User owner);
    /**
     * Pessimistic write lock held until the transaction ends. The words between get and By are
     * ignored when the query is derived.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    PaymentMethod getToWriteByUuid(UUID uuid);

}
