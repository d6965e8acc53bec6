/*
 * Spring Data CRUD repository for WaiterTipAccount keyed by UUID. findByWaiter returns the account
 * of the given waiter, or null when there is none.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.WaiterTipAccount;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface WaiterTipAccountRepository extends CrudRepository<WaiterTipAccount,UUID> {
    WaiterTipAccount findByWaiter(User waiter);
}
