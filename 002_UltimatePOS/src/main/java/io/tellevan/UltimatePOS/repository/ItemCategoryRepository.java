/*
 * Spring Data CRUD repository for ItemCategory, queried by owner, name or uuid.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface ItemCategoryRepository extends CrudRepository<ItemCategory, UUID> {

    public Iterable<ItemCategory> findByOwner(User owner);
    /**
     * Name lookup is scoped to the owner, so the same name may exist for different owners.
     */
    public Optional<ItemCategory> findByNameAndOwner(String name, User owner);
    /**
     * Matches the uuid only together with the given delete flag value.
     */
    public Optional<ItemCategory> findByUuidAndDelete(UUID uuid, Boolean delete);
}
