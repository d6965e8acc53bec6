/*
 * Fetches batch movement details for one operation and one item through the Hibernate Criteria
 * API. It unwraps the JPA EntityManager into a Session, joins each detail to its batch, keeps only
 * SALE movements with a positive debit, and returns them newest first. The entity manager is set
 * by the setter; the query method needs that setter to have run first.
 */
package io.tellevan.UltimatePOS.stock.repository.custom.impl;

import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.repository.custom.CustomizedBatchDetailRepository;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CustomizedBatchDetailRepositoryImpl implements CustomizedBatchDetailRepository {

    private EntityManager entityManager;

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<BatchMovementDetail> getMovementsFromSupplyToReturn(String operationUuid, String supplyUuid) {
        // Unwrapping gives the Hibernate Session behind the injected manager, which the Criteria
        // API below needs.
        Session session = entityManager.unwrap(Session.class);
        // The alias lets the batch.item restriction reach the joined batch. Because the debit test
        // is strictly greater than zero, a detail with a debit of 0 is dropped. With dates 10:00
        // and 12:00, the 12:00 row comes first.
        Criteria criteria = session.createCriteria(BatchMovementDetail.class)
                .createAlias("batch", "batch", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("operationUuid", operationUuid))
                .add(Restrictions.eq("batch.item", supplyUuid))
                .add(Restrictions.gt("debit", BigDecimal.ZERO))
                .add(Restrictions.eq("movementType", BatchMovementType.SALE))
                .addOrder(Order.desc("movementDate"));

        // Returns an empty list when no row matches.
        return criteria.list();
    }

}
