/*
 * Spring Data repository for PresentationModifier entities keyed by UUID, with paging and sorting.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.PresentationModifier;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface PresentationModifierRepository extends PagingAndSortingRepository<PresentationModifier, UUID> {
}
