/*
 * Spring Data repository for AssignedRole entities keyed by UUID, with paging and sorting.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.user.domain.AssignedRole;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface AssignedRoleRepository extends PagingAndSortingRepository<AssignedRole,UUID> {
}
