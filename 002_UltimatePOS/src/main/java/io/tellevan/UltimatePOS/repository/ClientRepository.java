/*
 * Spring Data paging repository for Client, with lookups by owner, name, RFC and enterprise.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ClientRepository extends PagingAndSortingRepository<Client, UUID> {
    /**
     * Owner_Uuid navigates to the owner's uuid property, compared here with a String argument.
     */
    Client findByNameAndOwner_Uuid(String name, String ownerId);

    Iterable<Client> findByOwner(User owner);

    /**
     * Answers with an existence check, without loading the entity.
     */
    boolean existsByRfc(String rfc);

    /**
     * Returns null when no client matches.
     */
    Client findByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
}
