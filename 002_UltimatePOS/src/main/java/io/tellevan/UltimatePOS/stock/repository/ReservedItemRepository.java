/*
 * Spring Data repository for ReservedItem; findByItemAndWarehouse returns null when nothing
 * matches and throws if several rows match.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.stock.domain.ReservedItem;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ReservedItemRepository extends PagingAndSortingRepository<ReservedItem, UUID> {

  ReservedItem findByItemAndWarehouse(UUID itemUuid, UUID uuid);

}
