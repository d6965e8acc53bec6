/*
 * Spring Data CRUD repository for DinningTableArea, queried by place.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface DinningTableAreaRepository extends CrudRepository<DinningTableArea, UUID> {

    /**
     * Empty when the place has no area; more than one area for the place raises an exception.
     */
    public Optional<DinningTableArea> findByPlace(Place place);
}
