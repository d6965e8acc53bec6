/*
 * Builds the three item queries. The preview reads the database function fn_preview_trans_scpi and
 * maps its columns by alias onto new, unsaved item objects. The listing is a Criteria query,
 * optionally shaped by an HODataQuery together with a fixed projection list. The per-cancellation
 * lookup is a Criteria query filtered by parent id. Both Criteria queries start from baseCriteria
 * and inner-join the parent under an alias equal to its property name, so filter paths such as
 * transSpecCancellationProcessed.id resolve.
 */
package io.tellevan.UltimatePOS.spec.repository.custom.impl;

import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.spec.domain.properties.TransSpecCancellationProcessedItemProperty;
import io.tellevan.UltimatePOS.spec.repository.custom.CustomizedTransSpecCancellationProcessedItemRepository;
import io.tellevan.UltimatePOS.util.HODataQuery;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.olingo.server.api.ODataApplicationException;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class CustomizedTransSpecCancellationProcessedItemRepositoryImpl
		implements CustomizedTransSpecCancellationProcessedItemRepository {

	@Autowired
	private EntityManager entityManager;

	/**
	 * Passed to HODataQuery.excecute. Each of the seven properties is aliased to its own name so a
	 * bean transformer can match it to a setter. itemUuid is not included.
	 */
	private ProjectionList list = Projections.projectionList()
			.add(Projections.property(TransSpecCancellationProcessedItemProperty.AVGCOST).as("avgCost"))
			.add(Projections
					.property(TransSpecCancellationProcessedItemProperty.AVGPRICE).as(TransSpecCancellationProcessedItemProperty.AVGPRICE))
			.add(Projections
					.property(TransSpecCancellationProcessedItemProperty.ID).as(TransSpecCancellationProcessedItemProperty.ID))
			.add(Projections
					.property(TransSpecCancellationProcessedItemProperty.ITEM).as(TransSpecCancellationProcessedItemProperty.ITEM))
			.add(Projections
					.property(TransSpecCancellationProcessedItemProperty.ITEM_DESCRIPTION).as(TransSpecCancellationProcessedItemProperty.ITEM_DESCRIPTION))
			.add(Projections.property(TransSpecCancellationProcessedItemProperty.ITEMQTY).as("itemQty"))
			.add(Projections.property(TransSpecCancellationProcessedItemProperty.TRANS_SPEC_CANCELLATION_PROCESSED).as(TransSpecCancellationProcessedItemProperty.TRANS_SPEC_CANCELLATION_PROCESSED));

	@Override
	public List<TransSpecCancellationProcessedItem> getTransSpecCancellationProcessedItemPreview(UUID placeUuid,
			LocalDate initialDate, LocalDate endDate) {
		// The select aliases must equal the bean's property names, because
		// AliasToBeanResultTransformer sets each column through the setter of that name. item_uuid
		// goes into the transient itemUuid because no Item entity is loaded.
		String query = "select item_uuid as itemUuid, description as itemDescription, quantity as itemQty, avg_cost as avgCost, avg_price as avgPrice from fn_preview_trans_scpi(:placeUuid, :initialDate, :endDate);";

		// addScalar fixes each column's Java type: the item id is read from a character column
		// into a UUID, and the amounts are read as BigDecimal. The three parameters are bound by
		// name.
		List<TransSpecCancellationProcessedItem> itemsProcessed = entityManager.unwrap(Session.class)
				.createSQLQuery(query)
				.addScalar("itemUuid", StandardBasicTypes.UUID_CHAR)
				.addScalar("itemDescription", StandardBasicTypes.STRING)
				.addScalar("itemQty", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("avgCost", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("avgPrice", StandardBasicTypes.BIG_DECIMAL)

				.setResultTransformer(new AliasToBeanResultTransformer(TransSpecCancellationProcessedItem.class))
				.setParameter("placeUuid", placeUuid)
				.setParameter("initialDate", initialDate)
				.setParameter("endDate", endDate)
				.getResultList();
		// These rows are not managed entities, and their id, item and parent are left null.
		return itemsProcessed;
	}

	private Criteria baseCriteria() {
		// Every call creates a new Criteria, so aliases added by one query do not carry over to
		// another.
		return entityManager
				.unwrap(Session.class)
				.createCriteria(TransSpecCancellationProcessedItem.class);
	}

	@Override
	public List<TransSpecCancellationProcessedItem> getTransSpecCancellationProcessedItemOptional(HODataQuery query)
			throws ODataApplicationException {
		Criteria criteria = null;
		criteria = baseCriteria();
		// The inner join excludes items whose parent link is null.
		criteria.createAlias(TransSpecCancellationProcessedItemProperty.TRANS_SPEC_CANCELLATION_PROCESSED, TransSpecCancellationProcessedItemProperty.TRANS_SPEC_CANCELLATION_PROCESSED,
				JoinType.INNER_JOIN);
		// With a null or empty query, only the join applies, and whole entities are listed without
		// the projection.
		if (query != null && !query.isEmpty()) {
			// excecute receives the criteria with its alias already set, plus the projection list,
			// and returns the criteria to run.
			criteria = query.excecute(criteria, list);
			return getListSpecCancellationItems(criteria);

		}
		return getListSpecCancellationItems(criteria);
	}

	private List<TransSpecCancellationProcessedItem> getListSpecCancellationItems(Criteria criteria) {
		// A null result is turned into an empty list.
		return criteria.list() == null ? Collections.emptyList() : criteria.list();
	}

	@Override
	public List<TransSpecCancellationProcessedItem> getTransSpecCancellationProcessedItemsByCancellation(
			UUID specCancellation) {
		Criteria criteria = baseCriteria();
		criteria.createAlias(TransSpecCancellationProcessedItemProperty.TRANS_SPEC_CANCELLATION_PROCESSED, TransSpecCancellationProcessedItemProperty.TRANS_SPEC_CANCELLATION_PROCESSED,
				JoinType.INNER_JOIN);

		// Filters on the parent's id through the join alias, returning all items of that
		// cancellation.
		criteria.add(Restrictions.eq("transSpecCancellationProcessed.id", specCancellation));
		List<TransSpecCancellationProcessedItem> itemlist = criteria.list();

		return itemlist;
	}

}
