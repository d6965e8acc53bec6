/*
 * Spring Data paging repository for ComissionAgent, queried by owner.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ComissionAgentRepository extends PagingAndSortingRepository<ComissionAgent, UUID> {

    /**
     * Owner_Uuid compares the owner's uuid property; returns null when there is no match.
     */
    public ComissionAgent findByNameAndOwner_Uuid(String name, UUID ownerUuid);
    public Iterable<ComissionAgent> findByOwner(User owner);
}
