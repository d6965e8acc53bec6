/*
 * Builds previews of special-cancellation processed records and lists stored ones.
 * createTransSpecCancellationProcessed copies the date range, loads the items for the place and
 * range, and sums price and cost without saving anything. The listing path requires a uuidPlace
 * request header and builds a Hibernate Criteria from the JPA EntityManager's session, left-joined
 * to place and user. When an OData query is present it applies that query, and every result is
 * filtered by place. Item lookups and disabled days delegate to repositories, and the class-level
 * transaction spans each public call.
 */
package io.tellevan.UltimatePOS.spec.service.impl;

import io.tellevan.UltimatePOS.spec.domain.DisabledDaysDTO;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationDTO;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.spec.repository.TransSpecCancellationProcessedDayRepository;
import io.tellevan.UltimatePOS.spec.repository.TransSpecCancellationProcessedItemRepository;
import io.tellevan.UltimatePOS.spec.repository.TransSpecCancellationProcessedRepository;
import io.tellevan.UltimatePOS.spec.service.TransSpecCancellationProcessedBuilderService;
import io.tellevan.UltimatePOS.util.HODataQuery;
import io.tellevan.UltimatePOS.util.PropertyOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TransSpecCancellationProcessedBuilderServiceImpl
        implements TransSpecCancellationProcessedBuilderService {

    @Autowired
    private TransSpecCancellationProcessedItemRepository transSpecCancellationProcessedItemRepository;
    @Autowired
    private TransSpecCancellationProcessedRepository transSpecCancellationProcessedRepository;
    @Autowired
    private TransSpecCancellationProcessedDayRepository dayRepository;
    @Autowired
    private EntityManager entityManager;

    /**
     * The column set handed to the OData query when one is present, with each property aliased to
     * its own name.
     */
    private ProjectionList list = Projections.projectionList()
            .add(Projections.property("place").as("place"))
            .add(Projections.property("createdOn").as("createdOn"))
            .add(Projections.property("user").as("user"))
            .add(Projections.property("cost").as("cost"))
            .add(Projections.property("price").as("price"))
            .add(Projections.property("id").as("id"))
            .add(Projections.property("initialDate").as("initialDate"))
            .add(Projections.property("endDate").as("endDate"));

    @Override
    public TransSpecCancellationProcessed createTransSpecCancellationProcessed(
            TransSpecCancellationDTO transSpecCancellationDTO) {
        // The entity is built in memory only; nothing here persists it or its items.
        TransSpecCancellationProcessed transSpecCancellationProcessed = new TransSpecCancellationProcessed();
        transSpecCancellationProcessed.setInitialDate(transSpecCancellationDTO.getInitialDate());
        transSpecCancellationProcessed.setEndDate(transSpecCancellationDTO.getEndDate());
        // Items come from a preview query for the place and date range carried by the DTO.
        List<TransSpecCancellationProcessedItem> itemsToProcess = transSpecCancellationProcessedItemRepository.getTransSpecCancellationProcessedItemPreview(
                transSpecCancellationDTO.getPlaceUuid(), transSpecCancellationDTO.getInitialDate(), transSpecCancellationDTO.getEndDate());
        transSpecCancellationProcessed.setItemsProcessed(itemsToProcess);
        // Relies on price and cost of a new entity being non-null, since add is called on them.
        calculateSumaryOnTransSpecCancellationSpecial(transSpecCancellationProcessed);
        return transSpecCancellationProcessed;
    }

    private void calculateSumaryOnTransSpecCancellationSpecial(TransSpecCancellationProcessed transSpecCancellationProcessed) {
        // Each item adds average times quantity. For example, items (avgPrice 10, qty 3) and
        // (avgPrice 5, qty 2) give price 30 + 10 = 40, and cost is summed the same way.
        for (TransSpecCancellationProcessedItem itemProcessed : transSpecCancellationProcessed.getItemsProcessed()) {
            transSpecCancellationProcessed.setPrice(transSpecCancellationProcessed.getPrice()
                    .add(itemProcessed.getAvgPrice().multiply(itemProcessed.getItemQty())));
            transSpecCancellationProcessed.setCost(transSpecCancellationProcessed.getCost()
                    .add(itemProcessed.getAvgCost().multiply(itemProcessed.getItemQty())));
        }
    }

    private Criteria baseCriteria() {
        // Unwraps the Hibernate Session behind the EntityManager so that the Criteria API runs in
        // the current transaction.
        Session session = entityManager.unwrap(Session.class);
        // The aliases let restrictions address place.uuid and user.uuid, and the left joins keep
        // records whose user is null.
        Criteria criteria = session.createCriteria(TransSpecCancellationProcessed.class)
                .createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
                .createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);
        return criteria;
    }

    @Override
    public List<TransSpecCancellationProcessed> getAllSpecCancellationProcessedOptions(HODataQuery query)
            throws ODataApplicationException {
        Criteria criteria = null;
        UUID placeUuid = null;
        String place = query.getRequest().getHeader("uuidPlace");
        // A missing or empty header ends the call with a 400 ODataApplicationException before any
        // criteria is built.
        if (place == null || place.isEmpty()) {
            throw new ODataApplicationException("In this query you need a uuidPlace",
                    HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT,
                    String.valueOf(HttpStatusCode.BAD_REQUEST.getStatusCode()));
        }
        criteria = baseCriteria();
        // A malformed header value makes UUID.fromString throw IllegalArgumentException rather
        // than the OData exception above.
        placeUuid = UUID.fromString(place);
        if (query != null && !query.isEmpty()) {
            // excecute may return a different Criteria carrying the projection, so the place
            // restriction is added to the returned one.
            criteria = query.excecute(criteria, list);
            criteria.add(Restrictions.eq("place.uuid", placeUuid));
            return getListSpecCancellation(criteria);
        }

        // Without a query, the full entities are returned, filtered only by place.
        criteria.add(Restrictions.eq("place.uuid", placeUuid));
        return getListSpecCancellation(criteria);
    }

    public List<TransSpecCancellationProcessed> getListSpecCancellation(Criteria criteria) {
        return criteria.list()==null? Collections.emptyList() : criteria.list();
    }

    @Override
    public List<TransSpecCancellationProcessedItem> getAllSpecCancellationProcessedItemOptions(HODataQuery query) throws ODataApplicationException {
        return this.transSpecCancellationProcessedItemRepository.getTransSpecCancellationProcessedItemOptional(query);
    }

    @Override
    public List<TransSpecCancellationProcessedItem> getRelatedProcessedItem(UUID specCancellation) {

        return this.transSpecCancellationProcessedItemRepository.getTransSpecCancellationProcessedItemsByCancellation(specCancellation);
    }

    private List<String> validName(List<String> properties) {
        List<String> validNames = new ArrayList<>();
        for (String string : properties) {
            validNames.add(realName(string));
        }
        return validNames;
    }

    private List<PropertyOrder> validOrder(List<PropertyOrder> list) {
        List<PropertyOrder> orders = new ArrayList<>();
	for (PropertyOrder propertyOrder : list) {
	    propertyOrder.setProperty(realName(propertyOrder.getProperty()));
	}
	return orders;
    }

    // Maps association properties to their aliased uuid paths
    private String realName(String string) {
	switch (string) {
	    case "place":
		return "place.uuid";
	    case "user":
		return "user.uuid";
	    default:
		return string;
	}
    }

    @Override
    public DisabledDaysDTO getDisabledDays(UUID place, UUID enterprice) {
        // Place and enterprise are passed to the repository in that order.
        return dayRepository.getDisableDays(place, enterprice);
    }
}
