/*
 * Spring service that passes PaymentMethodBehavior reads and writes straight to
 * PaymentMethodBehaviorRepository, keyed by UUID. Ids arrive as strings and are parsed to UUIDs
 * before the lookup. saveObjectFromMessage goes through save, so both paths persist an entity the
 * same way.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.repository.PaymentMethodBehaviorRepository;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;
import io.tellevan.UltimatePOS.service.PaymentMethodBehaviorService;

import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PaymentMethodBehaviorServiceImpl implements PaymentMethodBehaviorService {

	private static final String IS_VALID = "isValid";
	private static final String MESSAGE = "message";
	private static final Boolean TRUE = Boolean.TRUE;
	private static final Boolean FALSE = Boolean.FALSE;
	
	private PaymentMethodBehaviorRepository paymentMethodBehaviorRepository;
	private EntityManager entityManager;
		
	@Autowired public void setPaymentMethodBehaviorRepository(PaymentMethodBehaviorRepository paymentMethodBehaviorRepository) { this.paymentMethodBehaviorRepository = paymentMethodBehaviorRepository; }
	@Autowired public void setEntityManager(EntityManager entityManager) { this.entityManager = entityManager; }

	@Override
	public Optional<PaymentMethodBehavior> get(String id) {
		// UUID.fromString throws IllegalArgumentException on a malformed id. An unknown but
		// well-formed id gives an empty Optional.
		return paymentMethodBehaviorRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<PaymentMethodBehavior> getAll() {
		return paymentMethodBehaviorRepository.findAll();
	}

	@Override
	public void delete(String id) { }
	
	@Override
	public PaymentMethodBehavior save(PaymentMethodBehavior paymentMethodBehavior) {
		// Spring Data save may return a different instance from the one passed in, for example
		// after a merge, so callers should use the returned object.
		return paymentMethodBehaviorRepository.save(paymentMethodBehavior);
	}

	@Override
	public PaymentMethodBehavior saveObjectFromMessage(PaymentMethodBehavior entity) {
		return this.save(entity);
	}

	@Override
	public PaymentMethodBehavior getByDescription(String description) {
		return paymentMethodBehaviorRepository.findByDescription(description);
	}
}
