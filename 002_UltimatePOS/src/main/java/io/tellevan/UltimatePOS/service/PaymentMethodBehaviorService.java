/*
 * Combines CRUD and message support for PaymentMethodBehavior keyed by String, adding one lookup
 * by description whose parameter is named claveId.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;

public interface PaymentMethodBehaviorService extends CrudService<PaymentMethodBehavior, String>, MessageSupportService<PaymentMethodBehavior, String> {
    @Override
    PaymentMethodBehavior save(PaymentMethodBehavior savedPaymentMethodBehavior);

    PaymentMethodBehavior getByDescription(String claveId);
}
