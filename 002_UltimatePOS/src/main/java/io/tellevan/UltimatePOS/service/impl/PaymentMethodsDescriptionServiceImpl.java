/*
 * Thin service over the repository for PaymentMethodsDescription, offering lookup by id, full
 * listing, deletion and save. String ids are parsed as UUIDs before reaching the repository.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.repository.PaymentMethodsDescriptionRepository;
import io.tellevan.UltimatePOS.service.PaymentMethodsDescriptionService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PaymentMethodsDescriptionServiceImpl implements PaymentMethodsDescriptionService {

    @Autowired
    private PaymentMethodsDescriptionRepository paymentMethodsDescriptionRepository;

    @Override
    public Optional<PaymentMethodsDescription>  get(String id) {

        // A malformed id makes UUID.fromString throw IllegalArgumentException rather than return
        // an empty Optional.
        return paymentMethodsDescriptionRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<PaymentMethodsDescription> getAll() {
        return paymentMethodsDescriptionRepository.findAll();
    }

    @Override
    public void delete(String id) {
          // The same UUID parsing applies here, so a bad id fails before any delete is attempted.
          paymentMethodsDescriptionRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public PaymentMethodsDescription save(PaymentMethodsDescription entity) {
        return  paymentMethodsDescriptionRepository.save(entity);
    }
}
