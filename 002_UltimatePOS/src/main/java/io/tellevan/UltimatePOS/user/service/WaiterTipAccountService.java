/*
 * Declares waiter tip account operations with paging and message support. They cover lookup by
 * waiter, queries for unpaid tips and for the users holding them, saving from a set of payment
 * method descriptions, and cancelling the tips of an operation.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.TipScheme;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.service.PaginableService;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.WaiterTipAccount;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface WaiterTipAccountService extends PaginableService<WaiterTipAccount, String>, MessageSupportService<WaiterTipAccount, String> {

    WaiterTipAccount getByWaiter(User e);

    List<WaiterTipAccount> getTipsNotPayed(CashOut co, TipScheme tipScheme, Place place);

    /**
     * Takes the tip scheme as a string id, while getTipsNotPayed takes the TipScheme entity
     * together with a cash-out and a place.
     */
    List<User> getUserHasTipsNotPayed(String idTipScheme);
    
    Map<String, Object> saveByPaymentMethodsAndWaiter(Set<PaymentMethodsDescription> paymentMethodsDescriptionSet, User waiter);

    void cancelAllTipFromOperation(Operation opToCancel);
}
