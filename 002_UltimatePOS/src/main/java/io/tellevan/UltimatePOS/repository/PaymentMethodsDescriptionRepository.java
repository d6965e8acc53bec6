/*
 * Spring Data paging repository for PaymentMethodsDescription, with a JPQL lookup by operation
 * uuid.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface PaymentMethodsDescriptionRepository extends PagingAndSortingRepository<PaymentMethodsDescription, UUID> {

    /**
     * The inner join keeps only descriptions whose operation has the given uuid; an unknown uuid
     * yields an empty list.
     */
    @Query("select pmd from PaymentMethodsDescription pmd inner join pmd.operation as op on op.uuid = :operationUuid")
    List<PaymentMethodsDescription> getByOperationUuid(@Param(value = "operationUuid") UUID operationUuid);
}
