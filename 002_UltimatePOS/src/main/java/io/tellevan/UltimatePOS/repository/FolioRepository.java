/*
 * Spring Data CRUD repository for Folio, looked up per place and folio type.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Folio;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface FolioRepository extends CrudRepository<Folio, UUID> {
    /**
     * Empty when the place has no folio of that type; duplicates raise an exception.
     */
    Optional<Folio> findByPlaceAndType(Place place, TypeFolio type);
    Iterable<Folio> findByPlace(Place place);
    /**
     * True when some folio belongs to this owner with the given place code, checked without
     * loading it.
     */
    boolean existsByOwnerAndPlaceCode(User owner, String placeCode);
}
