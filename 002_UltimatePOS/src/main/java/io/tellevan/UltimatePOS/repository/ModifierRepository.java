/*
 * Spring Data paging repository for Modifier, queried by owner or code and description.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Modifier;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ModifierRepository extends PagingAndSortingRepository<Modifier, UUID> {

    /**
     * Requires both code and description to match; returns null when absent.
     */
    public Modifier getByCodeAndDescription(String code, String description);
    public Iterable<Modifier> findByOwner(User owner);

}
