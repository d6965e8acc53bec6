/*
 * Spring Data CRUD repository for ExpensesClassification, filtered by owner.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface ExpensesClassificationRepository extends CrudRepository<ExpensesClassification, UUID> {

    /**
     * Matches the delete flag exactly. For example, passing false returns the owner's entries not
     * flagged as deleted.
     */
    public Iterable<ExpensesClassification> findByOwnerAndDelete(User owner,Boolean delete);
}
