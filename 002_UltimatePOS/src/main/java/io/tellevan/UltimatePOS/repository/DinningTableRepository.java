/*
 * Spring Data CRUD repository for DinningTable, with Optional lookups by uuid and by area.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.DinningTableArea;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface DinningTableRepository extends CrudRepository<DinningTable, UUID> {

    Optional<DinningTable> findByUuid(UUID uuid);
    /**
     * Expects at most one table per area; several matches raise an exception rather than returning
     * one.
     */
    Optional<DinningTable> findByDinningTableArea(DinningTableArea dinningTableArea);
}
