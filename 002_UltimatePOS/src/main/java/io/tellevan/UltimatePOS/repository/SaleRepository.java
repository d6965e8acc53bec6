/*
 * Spring Data repository for Sale entities that reads sales by owner, folio, creation time or
 * enterprise and drives a special-cancellation cycle through bulk status updates. Sales are tagged
 * SPEC_CANCELLATION or untagged back to CLOSE by UUID. For a place and an operation-date window,
 * their UUIDs can be collected and then moved to CANCELLATION_PROCESSED. The update methods return
 * the number of rows changed.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface SaleRepository extends PagingAndSortingRepository<Sale, UUID> {

    /**
     * Between includes both ends, so a sale created exactly at end is returned.
     */
    Iterable<Sale> findAllByAudit_CreatedOnBetweenAndOwner(LocalDateTime initial, LocalDateTime end, User user);

    Optional<Sale> findByFolioAndOwner(String folio, User user);

    Iterable<Sale> findByOwner(User user);

    /**
     * A bulk JPQL update skips the persistence context, so Sale entities already loaded there keep
     * their old status.
     */
    @Modifying
    @Transactional
    @Query(
        "update Sale s set s.status = 'SPEC_CANCELLATION'"
        + " where s.uuid IN :salesUuid"
    )
    int tagSalesAsSpecialCancellation(@Param("salesUuid") Collection<UUID> salesUuid);

    /**
     * Has no status condition, so any listed sale becomes CLOSE whatever its current status.
     */
    @Modifying
    @Transactional
    @Query(
        "update Sale s set s.status = 'CLOSE'"
        + " where s.uuid IN :salesUuid"
    )
    int untagSalesAsSpecialCancellation(@Param("salesUuid") Collection<UUID> salesUuid);

    @Query(
        "select s.status from Sale s "
        + " where s.uuid = :saleUuid"
    )
    OperationStatus getOperationStatusByUuid(@Param("saleUuid") UUID saleUuid);

    boolean existsSaleByUuidAndEnterprise(UUID saleUuid, Enterprise enterprise);

    boolean existsSaleByUuidAndEnterpriseAndPlace(UUID saleUuid, Enterprise enterprise, Place place);

    /**
     * Both date bounds are inclusive; call this before tagSalesAsSpecCancelledProcessed, because
     * that update moves the same rows out of SPEC_CANCELLATION and this query would then find
     * none.
     */
    @Query(
        "select s.uuid from Sale s "
        + " where s.place = :place and"
        + " s.operationDate >= :initialDate and"
        + " s.operationDate <= :endDate and"
        + " s.status = 'SPEC_CANCELLATION'"
    )
    List<UUID> findUuidsOfSalesTaggedAsSpecialCancellationByPlaceAndAndDateRange(
        Place place,
        LocalDate initialDate,
        LocalDate endDate
    );


    /**
     * Uses the same place, window and status filter as the UUID query above, so it changes exactly
     * the sales that query returned.
     */
    @Modifying
    @Transactional
    @Query(
        "update Sale s set s.status = 'CANCELLATION_PROCESSED'"
        + " where s.place = :place and"
        + " s.operationDate >= :initialDate and"
        + " s.operationDate <= :endDate and"
        + " s.status = 'SPEC_CANCELLATION'"
    )
    int tagSalesAsSpecCancelledProcessed(Place place, LocalDate initialDate, LocalDate endDate);
}
