/*
 * Spring Data repository for Presentation entities keyed by UUID, whose custom lookups are scoped
 * to the owner of each presentation's item.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface PresentationRepository  extends PagingAndSortingRepository<Presentation, UUID> {

    /**
     * The underscore makes Spring Data follow item and then owner, so the given user is compared
     * with the item's owner.
     */
    Iterable<Presentation> findByItem_Owner(User owner);

    Presentation findByClaveAndItem_Owner(String clave, User owner);

    /**
     * The owner test sits outside the parentheses, so it limits both partial matches; for example
     * clave "AB" matches "XABY", but only among items owned by ?3.
     */
    @Query("select p from Presentation p where p.item.owner = ?3 and (p.clave like concat('%', ?1, '%') or p.item.description like concat('%', ?2, '%'))")
    Iterable<Presentation> findByClaveContainingOrItem_DescriptionContainingAndItem_Owner(String clave, String description, User owner);

    Presentation findByUuid(UUID uuid);
}
