/*
 * Spring Data repository for Club entities keyed by UUID, providing CRUD plus paging and sorting.
 */
package io.tellevan.UltimatePOS.crm.repository;

import io.tellevan.UltimatePOS.crm.domain.Club;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ClubRepository extends PagingAndSortingRepository<Club, UUID> {
}
