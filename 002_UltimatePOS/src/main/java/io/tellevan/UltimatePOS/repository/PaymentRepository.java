/*
 * Combines Spring Data CRUD for Payment with the methods of the CustomizedPaymentRepository
 * fragment.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.repository.custom.CustomizedPaymentRepository;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface PaymentRepository extends CrudRepository<Payment, UUID>, CustomizedPaymentRepository {

}
