/*
 * Stores and queries OperationReferences links between operations, working through the Hibernate
 * Session unwrapped from the injected JPA EntityManager. New links are saved through the operation
 * service: the stored copy of the operation is loaded by uuid, the link is attached to it, and the
 * operation is saved so the link is persisted with it. Lookups use Hibernate Criteria joins on the
 * referencesTo and referencesFrom associations. Validity is changed in bulk by a native SQL update
 * on the join table, which does not go through the entity model.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.service.OperationReferencesService;
import io.tellevan.UltimatePOS.service.OperationService;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperationReferencesServiceImpl extends BaseServiceImpl implements OperationReferencesService {

	private static Logger LOGGER = LoggerFactory.getLogger(OperationReferencesServiceImpl.class);
	
	private OperationService operationService;
	private EntityManager entityManager;
	
	@Autowired public void setOperationService(OperationService operationService) { this.operationService = operationService; }
	@Autowired public void setEntityManager(EntityManager entityManager) { this.entityManager = entityManager; }

	@Override
	@Transactional
	public void saveOperationReferences(Operation operation, OperationReferences operationReferences) {
		// If no stored operation has this uuid, the given instance is used as is. getUuid() must
		// be non-null, or toString() throws before any lookup.
		Operation operationHidrated = operationService.get(operation.getUuid().toString()).orElse(operation);
		operationHidrated.addReferencesTo(operationReferences);
		operationHidrated = operationService.save(operationHidrated);
	}

	@Override
	public List<OperationReferences> isOkCreditSalePaymentById(List<UUID> ids) {
		Session s = entityManager.unwrap(Session.class);
		// The alias is an inner join, so only references that have a target are considered; of
		// those, a row matches when the target uuid is in ids and isValid is true.
		Criteria c = s.createCriteria(OperationReferences.class)
				.createAlias("referencesTo", "referencesTo")
				.add(Restrictions.and(Restrictions.in("referencesTo.uuid", ids),Restrictions.eq("isValid", true)));
		List<OperationReferences> l = c.list();
		return l;
	}

	@Override
	@Transactional
	public List<OperationReferences> getReferencesFrom(Operation operation) {
		Session session = entityManager.unwrap(Session.class);
		// Both joins are left outer, so a reference with no referencesFrom still matches. The only
		// filter is a target uuid equal to the operation's uuid.
		Criteria criteria = session.createCriteria(OperationReferences.class)
				.createAlias("referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
				.createAlias("referencesTo", "referencesTo", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("referencesTo.uuid", operation.getUuid()));
		return criteria.list();
	}

	@Override
	@Transactional
	public int updateReferencesStatusByReferencesTo(UUID uuid, boolean isValid) {
		// Native SQL on the join table: OperationReferences entities already loaded in the current
		// session keep their old isValid value until they are reloaded.
		String queryStr = "update pos_operation_references_to set pos_operation_references_is_valid = :value where references_to_uuid = :invoiceId";
		Session session = entityManager.unwrap(Session.class);
		Query<?> query = (Query<?>) session.createNativeQuery(queryStr)
				.setParameter("value", isValid)
				.setParameter("invoiceId", uuid);
		// Returns the number of rows changed, which is 0 when no link targets the uuid.
		return query.executeUpdate();
	}

	@Override
	@Transactional
	public void save(OperationReferences o) {
		Session s = entityManager.unwrap(Session.class);
		// Inserts the entity when it is transient and updates it by identifier when it is detached
		// or already persistent.
		s.saveOrUpdate(o);
	}

}
