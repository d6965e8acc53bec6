/*
 * Builds and stores PaymentsDetails rows that record money moving against a ClientPaymentBalance
 * for a Payment. Each create overload starts from setDefaults, then sets either an income or an
 * outcome and saves the row through the Hibernate Session unwrapped from the EntityManager.
 * setDefaults stamps a new random uuid, the current time, the creating user, the balance and the
 * payment, and marks the row as not coming from a cancellation. Reads fetch a single row by uuid
 * with a Criteria query.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentsDetails;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.service.PaymentDetailsService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaymentDetailsServiceImpl implements PaymentDetailsService{

	private EntityManager entityManager;
	
	@Autowired public void setEntityManager(EntityManager entityManager) { this.entityManager = entityManager; }
	
	@Override
	public PaymentsDetails create(Payment p, ClientPaymentBalance b, ThirdPartie c, User u) {
		Session session = entityManager.unwrap(Session.class);
		PaymentsDetails detail = setDefaults(p, b, c, u);
		// The income is the payment's full total, and the credit payment is explicitly cleared, so
		// this row is tied to no CreditSalePayment.
		detail.setIncome(p.getTotal());
		detail.setCreditPayment(null);
		session.save(detail);
		return detail;
	}

	/**
	 * The ThirdPartie argument is accepted but never set on the detail.
	 */
	public PaymentsDetails setDefaults(Payment p, ClientPaymentBalance b, ThirdPartie c, User u) {
		PaymentsDetails detail = new PaymentsDetails();
		detail.setUuid(UUID.randomUUID());
		detail.setCreated_on(new Date());
		detail.setCreated_by(u);
		detail.setBalance(b);
		detail.setPayment(p);
		detail.setIsFromCanceled(false);
		return detail;
	}
	
	@Override
	public PaymentsDetails create(Payment p, ClientPaymentBalance b, ThirdPartie c, User u, BigDecimal outcome,CreditSalePayment pay) {
		Session session = entityManager.unwrap(Session.class);
		PaymentsDetails detail = setDefaults(p,b,c,u);
		// The outcome variant links the CreditSalePayment being paid, which ties the money leaving
		// the balance to that credit sale.
		detail.setOutcome(outcome);
		detail.setCreditPayment(pay);
		session.save(detail);
		return detail;
	}

	@Override
	public PaymentsDetails create(Payment p, ClientPaymentBalance b, ThirdPartie c, User u, BigDecimal income) {
		Session session = entityManager.unwrap(Session.class);
		PaymentsDetails detail = setDefaults(p,b,c,u);
		// Unlike the first overload, the income is an explicit amount, and the credit payment is
		// left as a new PaymentsDetails holds it.
		detail.setIncome(income);
		session.save(detail);
		return detail;
	}

	@Override
	public Optional<PaymentsDetails> get(UUID id) {
		Session s = entityManager.unwrap(Session.class);
		// setMaxResults(1) keeps uniqueResult from failing on duplicate uuids. When no row
		// matches, uniqueResult gives null, which becomes an empty Optional.
		PaymentsDetails pd = (PaymentsDetails)s.createCriteria(PaymentsDetails.class)
							.add(Restrictions.eq("uuid", id))
							.setMaxResults(1)
							.uniqueResult();
		return Optional.ofNullable(pd);
	}

	@Override
	public Iterable<PaymentsDetails> getAll() {
		return null;
	}

	@Override
	public void delete(UUID id) {
	}

	@Override
	@Transactional
	public PaymentsDetails save(PaymentsDetails entity) {
		Session s = entityManager.unwrap(Session.class);
		// Returns the same instance it was given after it is inserted or updated by identifier.
		s.saveOrUpdate(entity);
		return entity;
	}

}
