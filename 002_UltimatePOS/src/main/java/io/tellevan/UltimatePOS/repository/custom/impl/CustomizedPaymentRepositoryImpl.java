/*
 * Loads one client's open payments within one enterprise as Payment objects that carry only
 * selected columns. The Hibernate Session is unwrapped from the injected JPA EntityManager. A
 * Criteria query filters Payment rows by client, enterprise and OPEN status, and a projection
 * picks eight properties. An alias-to-bean transformer then builds a new Payment for each row and
 * fills it through its setters.
 */
package io.tellevan.UltimatePOS.repository.custom.impl;

import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentStatus;
import io.tellevan.UltimatePOS.repository.custom.CustomizedPaymentRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CustomizedPaymentRepositoryImpl implements CustomizedPaymentRepository {

    /**
     * Injected by Spring through the setter below, and must be set before getOpenPaymentsBy runs.
     */
    private EntityManager entityManager;

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Payment> getOpenPaymentsBy(Client client, UUID enterprise) {
        Session session = entityManager.unwrap(Session.class);
        // Each alias must match a writable Payment property, because the transformer sets values
        // by alias; Payment fields left out of this list keep their defaults in the returned
        // objects.
        ProjectionList projections = Projections.projectionList()
            .add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("total").as("total"))
            .add(Projections.property("operationDate").as("operationDate"))
            .add(Projections.property("folio").as("folio"))
            .add(Projections.property("income").as("income"))
            .add(Projections.property("outcome").as("outcome"))
            .add(Projections.property("status").as("status"))
            .add(Projections.property("paymentMethod").as("paymentMethod"));
        Criteria criteria = session.createCriteria(Payment.class);
        criteria.add(Restrictions.eq("client", client));
        criteria.add(Restrictions.eq("enterprise", enterprise));
        criteria.add(Restrictions.eq("status", PaymentStatus.OPEN));
        criteria.setProjection(projections);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(Payment.class));
        // Falls back to a new empty list when the query result is null, so callers can iterate
        // without a null check.
        return criteria.list() != null ? (List<Payment>) criteria.list() : new ArrayList<Payment>();
    }
}
