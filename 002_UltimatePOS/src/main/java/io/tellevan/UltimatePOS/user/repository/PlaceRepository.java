/*
 * Spring Data repository for Place entities keyed by UUID. It offers lookups scoped to an
 * enterprise, a headquarters check and a locking read.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.CrudRepository;

public interface PlaceRepository extends CrudRepository<Place, UUID> {

    Iterable<Place> findByEnterprise(Enterprise enterprise);
    Iterable<Place> findByEnterpriseAndPost(Enterprise enterprise, Boolean postPlace);
    /**
     * Matches on enterprise and headQuarter flag. It returns null when no place matches and fails
     * when more than one does.
     */
    Place getHeadQuarterByEnterpriseAndHeadQuarter(Enterprise enterprise, Boolean headQuarter);

    boolean existsByEnterpriseAndHeadQuarter(Enterprise enterprise, Boolean headQuarter);

    /**
     * Reads the place under a pessimistic write lock held until the transaction ends, so it needs
     * an active transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Place getToWriteByUuid(UUID placeUuid);

    /**
     * Returns null unless the place belongs to the given enterprise.
     */
    Place getByUuidAndEnterprise(UUID placeUuid, Enterprise enterprise);


}
