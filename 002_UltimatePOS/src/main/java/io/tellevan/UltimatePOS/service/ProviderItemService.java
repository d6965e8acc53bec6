/*
 * Paged CRUD for ProviderItem keyed by String. Lookups go by Provider, by Item, by both, or by
 * text filters on provider name, regimen and rfc and on item name and clave.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;

public interface ProviderItemService extends PaginableService<ProviderItem, String> {

    Iterable<ProviderItem> getAllForProvider(Provider provider);

    Iterable<ProviderItem> getAllForItem(Item item);

    Iterable<ProviderItem> getItemsFilter(String nameProvider, String regimenProvider, String rfcProvider, String nameItem, String claveItem);

    ProviderItem getByProviderAndItem(Provider provider, Item item);
}
