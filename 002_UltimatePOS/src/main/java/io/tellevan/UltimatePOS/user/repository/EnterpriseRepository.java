/*
 * Spring Data repository for Enterprise entities keyed by UUID, with lookups by deletion flag and
 * by owning user.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.List;
import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.CrudRepository;

public interface EnterpriseRepository extends CrudRepository<Enterprise, UUID> {

    List<Enterprise> findByDeleted(Boolean deleted);

    Iterable<Enterprise> findByOwner(User owner);

    /**
     * Reads the enterprise under a pessimistic write lock, which is held until the surrounding
     * transaction ends. It must be called inside a transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Enterprise getToWriteByUuid(UUID enterpriseUuid);
}
