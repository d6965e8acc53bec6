/*
 * Spring Data repository for PricePerPlace entities keyed by UUID, adding one query that lists the
 * records whose owner equals the given user.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.PricePerPlace;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface PricePerPlaceRepository extends PagingAndSortingRepository<PricePerPlace, UUID> {
    Iterable<PricePerPlace> findByOwner(User owner);
}
