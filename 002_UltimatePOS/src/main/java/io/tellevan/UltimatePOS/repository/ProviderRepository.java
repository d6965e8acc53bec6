/*
 * Spring Data repository for Provider entities keyed by UUID, with lookups restricted to one
 * owning user.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ProviderRepository extends PagingAndSortingRepository<Provider, UUID> {

    Iterable<Provider> findByOwner(User findOwner);

    /**
     * Returns null when the UUID exists but belongs to another owner.
     */
    Provider findByUuidAndOwner(UUID providerId, User owner);

}
