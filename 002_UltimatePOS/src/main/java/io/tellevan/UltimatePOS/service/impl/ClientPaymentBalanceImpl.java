/*
 * Tracks an open running balance per client on ClientPaymentBalance rows marked OPEN or CLOSE,
 * each holding a current total, an income total and an outcome total. get(client, usr, p) finds
 * the client's open balance, or creates one, and adds a payment to it. updateIncome and
 * updateOutcome move an amount between the income and outcome totals of the open balance, and
 * updateIncome closes the balance when income reaches zero. Every database access goes through a
 * Hibernate Session unwrapped from the EntityManager.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentStatus;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.service.ClientPaymentBalanceService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClientPaymentBalanceImpl implements ClientPaymentBalanceService {

    private EntityManager entityManager;

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public ClientPaymentBalance get(ThirdPartie client, User usr, Payment p) {
        Session session = entityManager.unwrap(Session.class);
        // Open balances are matched by client uuid through the client alias. setMaxResults(1)
        // returns one row even if several are open, and null when none are.
        Criteria cr = session.createCriteria(ClientPaymentBalance.class).createAlias("client","client")
                .add(Restrictions.eq("client.uuid", client.getUuid())).
                        add(Restrictions.eq("dtype", PaymentStatus.OPEN)).setMaxResults(1);
        ClientPaymentBalance c = (ClientPaymentBalance) cr.uniqueResult();
        if(Objects.isNull(c)){
            // A new balance starts with zero totals and is saved by the saveOrUpdate below,
            // together with the payment.
            c = create(client,usr);
        }
        // The payment total raises both the current total and income; for example, current 50 and
        // income 50 with a 30 payment both end at 80.
        c.setTotalCurrent(c.getTotalCurrent().add(p.getTotal()));
        c.setTotalIncome(c.getTotalIncome().add(p.getTotal()));
        c.setUpdated_by(usr);
        c.setUpdated_on(new Date());
        session.saveOrUpdate(c);
        return c;
    }

    /**
     * Builds an unsaved OPEN balance with all three totals at zero, stamped with the user as both
     * creator and updater.
     */
    public ClientPaymentBalance create(ThirdPartie client,User usr){
        ClientPaymentBalance c = new ClientPaymentBalance();
        c.setUuid(UUID.randomUUID());
        c.setClient(client);
        c.setCreated_by(usr);
        c.setCreated_on(new Date());
        c.setUpdated_by(usr);
        c.setUpdated_on(new Date());
        c.setDtype(PaymentStatus.OPEN);
        c.setTotalCurrent(BigDecimal.ZERO);
        c.setTotalIncome(BigDecimal.ZERO);
        c.setTotalOutcome(BigDecimal.ZERO);
        return c;
    }

    @Override
    public ClientPaymentBalance updateIncome(ThirdPartie client, User usr, BigDecimal outcome) {
        Session session = entityManager.unwrap(Session.class);
        ClientPaymentBalance c = (ClientPaymentBalance) session.createCriteria(ClientPaymentBalance.class)
                .createAlias("client","client")
                .add(Restrictions.eq("client.uuid", client.getUuid())).
                        add(Restrictions.eq("dtype", PaymentStatus.OPEN)).setMaxResults(1).uniqueResult();
        if(Objects.nonNull(c)){
            // Moves the amount from income to outcome: income 100 and outcome 0, with an amount of
            // 40, become income 60 and outcome 40.
            c.setTotalIncome(c.getTotalIncome().subtract(outcome));
            c.setTotalOutcome(c.getTotalOutcome().add(outcome));
            // compareTo ignores scale, so 0.00 also closes the balance, and the next get then
            // creates a fresh OPEN balance for the client. A balance whose income drops below zero
            // stays open.
            if(c.getTotalIncome().compareTo(BigDecimal.ZERO) == 0){
                c.setDtype(PaymentStatus.CLOSE);
            }
            session.saveOrUpdate(c);
            return c;
        }
        // With no open balance, nothing changes and null is returned.
        return null;
    }

    @Override
    public ClientPaymentBalance updateOutcome(ThirdPartie client, User usr, BigDecimal income) {
        Session session = entityManager.unwrap(Session.class);
        ClientPaymentBalance c = (ClientPaymentBalance) session.createCriteria(ClientPaymentBalance.class)
                .createAlias("client","client")
                .add(Restrictions.eq("client.uuid", client.getUuid())).
                        add(Restrictions.eq("dtype", PaymentStatus.OPEN)).setMaxResults(1).uniqueResult();
        if(Objects.nonNull(c)){
            // Reverse move, from outcome back to income, with no status change even if outcome
            // reaches zero.
            c.setTotalOutcome(c.getTotalOutcome().subtract(income));
            c.setTotalIncome(c.getTotalIncome().add(income));
            session.saveOrUpdate(c);
            return c;
        }
        // With no open balance, nothing changes and null is returned.
        return null;
    }

    @Override
    @Transactional
    public Optional<ClientPaymentBalance> get(String id) {
        Session s = entityManager.unwrap(Session.class);
        ClientPaymentBalance c = (ClientPaymentBalance) s.createCriteria(ClientPaymentBalance.class)
                .add(Restrictions.eq("uuid",UUID.fromString(id))).setMaxResults(1).uniqueResult();
        return Optional.ofNullable(c);
    }

    @Override
    @Transactional
    public Optional<ClientPaymentBalance> get(UUID id) {
        Session s = entityManager.unwrap(Session.class);
        ClientPaymentBalance c = (ClientPaymentBalance) s.createCriteria(ClientPaymentBalance.class)
                .add(Restrictions.eq("uuid",id)).setMaxResults(1).uniqueResult();
        return Optional.ofNullable(c);
    }

    @Override
    public Iterable<ClientPaymentBalance> getAll() {
        return null;
    }

    @Override
    public void delete(String id) {

    }

    @Override
    @Transactional
    public ClientPaymentBalance save(ClientPaymentBalance entity) {
        Session s = entityManager.unwrap(Session.class);
        s.saveOrUpdate(entity);
        return null;
    }
}
