/*
 * Spring Data paging repository for Item, with a lookup of all items of one owner.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ItemRepository extends PagingAndSortingRepository<Item, UUID> {
    Iterable<Item> findByOwner(User owner);
}
