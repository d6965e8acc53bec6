/*
 * Spring Data paging repository for CashOut. It finds cash-outs by status, register and owner, or
 * by place through the register.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface CashOutRepository extends PagingAndSortingRepository<CashOut, UUID> {

    /**
     * Returns an empty Optional when nothing matches. More than one match raises an exception
     * instead of picking one.
     */
    Optional<CashOut> findByStatusAndRegisterAndOwner(CashoutStatus status, Register register, User owner);
    Iterable<CashOut> findByOwner(User owner);
    /**
     * Register_Place walks from each cash-out's register to its place, returning those in that
     * place with the given status.
     */
    List<CashOut> findByRegister_PlaceAndStatus(Place place, CashoutStatus status);
}
