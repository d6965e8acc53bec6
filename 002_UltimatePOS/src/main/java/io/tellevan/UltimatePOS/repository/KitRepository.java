/*
 * Spring Data paging repository for Kit entries, listed by their kit presentation.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.Presentation;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface KitRepository extends PagingAndSortingRepository<Kit, UUID> {
    /**
     * Matches each Kit's kit property against the given Presentation.
     */
    Iterable<Kit> findByKit(Presentation presentation);
}
