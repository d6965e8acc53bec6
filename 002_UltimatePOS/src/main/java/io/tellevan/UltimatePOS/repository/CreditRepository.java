/*
 * Spring Data repository for Credit. It has two lookups by UUID and Enterprise: one plain, one
 * locked.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.CrudRepository;

public interface CreditRepository extends CrudRepository<Credit, UUID> {
    Credit getToReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
    /**
     * Same derived query as getToRead, but it holds a pessimistic write lock until the surrounding
     * transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Credit getToUpdateByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
}
