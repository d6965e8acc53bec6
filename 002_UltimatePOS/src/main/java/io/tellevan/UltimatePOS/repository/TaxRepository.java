/*
 * Spring Data repository for Tax entities that lists an owner's taxes, either all of them or only
 * those of one TaxType.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Tax;
import io.tellevan.UltimatePOS.domain.TaxType;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface TaxRepository extends CrudRepository<Tax, UUID> {


    Iterable<Tax> findByOwner(User user);

    /**
     * Returns a List, unlike findByOwner, so callers get indexed access and a size.
     */
    List<Tax> findByOwnerAndType(User owner, TaxType taxType);
}
