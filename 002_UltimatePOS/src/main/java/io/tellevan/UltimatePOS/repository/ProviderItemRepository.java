/*
 * Spring Data repository for ProviderItem records that link a Provider to an Item, so the links
 * can be listed from either side or fetched for one pair.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ProviderItemRepository extends PagingAndSortingRepository<ProviderItem, UUID> {

    Iterable<ProviderItem> findByItem(Item item);

    Iterable<ProviderItem> findByProvider(Provider provider);

    /**
     * Returns null when the pair has no link; more than one matching row makes Spring Data throw
     * instead.
     */
    ProviderItem findByProviderAndItem(Provider provider, Item item);

}
