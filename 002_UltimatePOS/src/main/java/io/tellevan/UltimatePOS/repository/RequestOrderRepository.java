/*
 * Spring Data repository for RequestOrder entities keyed by UUID, offering only the inherited CRUD
 * and paging methods.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.RequestOrder;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface RequestOrderRepository extends PagingAndSortingRepository<RequestOrder, UUID> {
}
