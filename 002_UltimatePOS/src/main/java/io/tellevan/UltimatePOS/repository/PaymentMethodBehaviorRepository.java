/*
 * Spring Data paging repository for PaymentMethodBehavior, looked up by description.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface PaymentMethodBehaviorRepository extends PagingAndSortingRepository<PaymentMethodBehavior, UUID> {
    /**
     * Returns null when no behavior has that description.
     */
    public PaymentMethodBehavior findByDescription(String description);
}
