/*
 * Exposes CRUD for PaymentMethodsDescription keyed by String, with nothing added.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;

public interface PaymentMethodsDescriptionService  extends CrudService<PaymentMethodsDescription, String> {
}
