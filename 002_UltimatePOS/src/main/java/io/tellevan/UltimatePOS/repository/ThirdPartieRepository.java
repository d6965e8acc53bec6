/*
 * Spring Data repository for ThirdPartie entities keyed by UUID, listing or finding records within
 * one owner.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ThirdPartieRepository extends PagingAndSortingRepository<ThirdPartie, UUID> {

    Iterable<ThirdPartie> findByOwner(User owner);

    /**
     * Compares the owner's uuid property, so only the owner's UUID is needed, not a loaded User.
     */
    ThirdPartie findByNameAndOwner_Uuid(String name, UUID uuid);
}
