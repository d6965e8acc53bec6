/*
 * Extends CrudService for Payment keyed by String. It adds UUID lookups, cancellation, partial
 * deletion, income and outcome updates by amount, and paged listing per place.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.dto.CreditPaymentDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface PaymentService extends CrudService<Payment, String> {
    /**
     * Takes a PaymentDTO with user, client, place UUID and Enterprise context. paymentMap is
     * declared as a concrete HashMap, so passing a plain Map or another Map type will not compile.
     */
    Payment getPayment(PaymentDTO paymentDTO, User user, ThirdPartie client, UUID placeUUid, HashMap<UUID, String> paymentMap, Enterprise enterprise);

    void clearSession();

    void updateIncome(Payment payment, BigDecimal amount);

    void updateOutcome(Payment payment, BigDecimal amount);

    void deleteParcial(List<UUID> payment, ThirdPartie client, Enterprise enterprise, User user);

    /**
     * getPayment returns a Payment directly, while get(UUID) wraps the result in an Optional.
     */
    Payment getPayment(UUID uuid);

    Boolean haveActivePayAssociated(UUID payment);

    Boolean cancelPayment(UUID payment, User user);

    List<Payment> getActivePayments(UUID placeUuid);

    /**
     * Both partiality lookups take an invoice UUID and a BigDecimal balance and return
     * OperationReferences lists.
     */
    List<OperationReferences> previousPartialityInvoice(UUID invoice, BigDecimal balance);

    List<OperationReferences> nextPartialityInvoice(UUID invoice, BigDecimal balance);

    Optional<Payment> get(UUID uuid);

    PagePos<Map<String, Object>> getAllPaymentsByEnterprise(UUID placeId, int page, int size, Map<String, Object> filters);

    List<CreditPaymentDTO> getCreditPaymentsByPaymentUuid(UUID paymentUuid);
}
