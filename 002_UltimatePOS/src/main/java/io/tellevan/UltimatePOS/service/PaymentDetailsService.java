/*
 * Extends CrudService for PaymentsDetails keyed by UUID, adding three create overloads.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentsDetails;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.util.UUID;

public interface PaymentDetailsService extends CrudService<PaymentsDetails, UUID> {
    PaymentsDetails create(Payment payment, ClientPaymentBalance clientPaymentBalance, ThirdPartie client, User user);
    /**
     * Every overload takes the Payment, the ClientPaymentBalance, the client and the User. The
     * longer two add a BigDecimal amount, and the longest also passes the CreditSalePayment
     * involved.
     */
    PaymentsDetails create(Payment payment, ClientPaymentBalance clientPaymentBalance, ThirdPartie client, User user, BigDecimal amount, CreditSalePayment creditSaleOperation);
    PaymentsDetails create(Payment payment, ClientPaymentBalance clientPaymentBalance, ThirdPartie client, User user, BigDecimal amount);
}
