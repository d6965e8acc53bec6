/*
 * Spring Data repository for BuyOrder. It has two lookups by UUID scoped to an Enterprise,
 * differing only in locking.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.CrudRepository;

public interface BuyOrderRepository extends CrudRepository<BuyOrder, UUID> {

    BuyOrder getForReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
    /**
     * Runs the same derived query as the read variant but takes a pessimistic write lock. It needs
     * an active transaction, and concurrent writers wait until commit.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    BuyOrder getForUpdateByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
}
