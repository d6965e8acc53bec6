/*
 * Declares one query for a client's open payments at a place given by UUID; it extends no Spring
 * Data interface, so its logic comes from an implementing class.
 */
package io.tellevan.UltimatePOS.repository.custom;

import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Payment;

import java.util.List;
import java.util.UUID;

@SuppressWarnings({"unused"})
public interface CustomizedPaymentRepository {

    List<Payment> getOpenPaymentsBy(Client client, UUID place);

}
