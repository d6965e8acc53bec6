/*
 * Lists an enterprise's request orders as one page of row maps, and resends chosen request orders
 * as backend messages. getAll builds a single Hibernate Criteria with every filter, then reuses it
 * in sequence: a row count, three distinct-value queries that fill the filter options, and the
 * page query itself. The forwarding methods load orders by UUID, hydrate each one through
 * OperationService and pass it to MessageCreatorService with FORWARD_REQUEST_ORDER.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.RequestOrder;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;
import io.tellevan.UltimatePOS.domain.dto.SearchFilterMovementOperationDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.RequestOrderRepository;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.RequestOrderService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RequestOrderServiceImpl extends BaseServiceImpl implements RequestOrderService {
    private static Logger LOGGER = LoggerFactory.getLogger(RequestOrderServiceImpl.class.getName());
    private RequestOrderRepository requestOrderRepository;
    private EntityManager entityManager;
    private OperationService operationService;
    private MessageCreatorService messageCreatorService;

    @Autowired
    public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
        this.messageCreatorService = messageCreatorService;
    }

    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Autowired
    public void setRequestOrderRepository(RequestOrderRepository requestOrderRepository) {
        this.requestOrderRepository = requestOrderRepository;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public PagePos<Map<String, Object>> getAll(SearchFilterMovementOperationDTO searchFilterMovementOperationDTO, Enterprise enterprise) {
        // The legacy Hibernate Criteria API needs the native Session behind the JPA EntityManager.
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(RequestOrder.class);
        Map<String, List<Map<String, Object>>> filters = new HashMap<>();
        int pageSize = searchFilterMovementOperationDTO.getPageSize();
        int pageNumber = searchFilterMovementOperationDTO.getPageNumber();
        // This column list is built here but applied only at the end, after the count and option
        // queries have replaced the projection. The property varCar32 is returned under the key
        // "date".
        ProjectionList pjList = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("varCar32").as("date"))
                .add(Projections.property("status").as("status"))
                .add(Projections.property("description").as("description"))

                .add(Projections.property("place.name").as("placeName"))
                .add(Projections.property("auxPlace.name").as("auxPlaceName"))

        ;


        // Restrictions.in takes varargs, so with this single enterprise it works as an equality
        // test on the owning enterprise.
        criteria.add(Restrictions.in("enterprise", enterprise));
        // getTypeView must not be null, since equals is called on it. The "request" view maps the
        // aliases place and auxPlace to their own associations.
        if (searchFilterMovementOperationDTO.getTypeView().equals("request")) {
            criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
            criteria.createAlias("auxPlace", "auxPlace", JoinType.LEFT_OUTER_JOIN);

            // Selected places filter on the auxPlace side, and origin places on the place side. A
            // string that is not a UUID makes UUID.fromString throw.
            if (searchFilterMovementOperationDTO.getPlaces() != null && !searchFilterMovementOperationDTO.getPlaces().isEmpty()) {
                List<UUID> places = new ArrayList<>();
                for (String uuid : searchFilterMovementOperationDTO.getPlaces()) {
                    places.add(UUID.fromString(uuid));
                }
                if (!places.isEmpty()) {
                    criteria.add(Restrictions.in("auxPlace.uuid", places));
                }
            }
            if (searchFilterMovementOperationDTO.getPlacesOrigin() != null && !searchFilterMovementOperationDTO.getPlacesOrigin().isEmpty()) {
                List<UUID> placeOrigin = new ArrayList<>();
                for (String uuid : searchFilterMovementOperationDTO.getPlacesOrigin()) {
                    placeOrigin.add(UUID.fromString(uuid));
                }
                criteria.add(Restrictions.in("place.uuid", placeOrigin));
            }

        } else {
            // Every other view swaps the aliases: "place" joins the auxPlace association and
            // "auxPlace" joins place. The same filter code and the same projections therefore see
            // the two roles exchanged. For example, a places filter here restricts the order's
            // place association.
            criteria.createAlias("auxPlace", "place", JoinType.LEFT_OUTER_JOIN);
            criteria.createAlias("place", "auxPlace", JoinType.LEFT_OUTER_JOIN);
            if (searchFilterMovementOperationDTO.getPlaces() != null && !searchFilterMovementOperationDTO.getPlaces().isEmpty()) {
                List<UUID> places = new ArrayList<>();
                for (String uuid : searchFilterMovementOperationDTO.getPlaces()) {
                    places.add(UUID.fromString(uuid));
                }
                if (!places.isEmpty()) {
                    criteria.add(Restrictions.in("auxPlace.uuid", places));
                }
            }
            if (searchFilterMovementOperationDTO.getPlacesOrigin() != null && !searchFilterMovementOperationDTO.getPlacesOrigin().isEmpty()) {
                List<UUID> placeOrigin = new ArrayList<>();
                for (String uuid : searchFilterMovementOperationDTO.getPlacesOrigin()) {
                    placeOrigin.add(UUID.fromString(uuid));
                }
                criteria.add(Restrictions.in("place.uuid", placeOrigin));
            }
        }

        // Each true flag in the StatusDTO adds its status, and getStatus must not return null.
        // When no flag is set the list stays empty and no status restriction is added.
        List<OperationStatus> statusList = new ArrayList<>();
        StatusDTO statusDTO = searchFilterMovementOperationDTO.getStatus();
        if (statusDTO.isCREATE()) {
            statusList.add(OperationStatus.CREATE);
        }

        if (statusDTO.isCANCEL()) {
            statusList.add(OperationStatus.CANCEL);
        }

        if (statusDTO.isSENT()) {
            statusList.add(OperationStatus.SENT);
        }

        if (statusDTO.isPROCESSED()) {
            statusList.add(OperationStatus.PROCESSED);
        }

        // Only the first folio in the list is used, as a case-insensitive substring match. For
        // example, "12" matches "A-0123".
        if (searchFilterMovementOperationDTO.getFolios() != null && !searchFilterMovementOperationDTO.getFolios().isEmpty()) {
            List<String> folios = searchFilterMovementOperationDTO.getFolios();
            String folio = folios.get(0);
            criteria.add(
                    Restrictions.ilike("folio", folio, MatchMode.ANYWHERE)
            );
        }
        // Descriptions follow the same rule: only the first entry is used, as a case-insensitive
        // substring match.
        if (searchFilterMovementOperationDTO.getDescriptions() != null && !searchFilterMovementOperationDTO.getDescriptions().isEmpty()) {
            List<String> descriptions = searchFilterMovementOperationDTO.getDescriptions();
            String description = descriptions.get(0);
            criteria.add(
                    Restrictions.ilike("description", description, MatchMode.ANYWHERE)
            );
        }
        // The start date is inclusive and the end date exclusive, giving a half-open range on
        // audit.createdOn.
        if (searchFilterMovementOperationDTO.getStartDate() != null) {
            criteria.add(Restrictions.ge("audit.createdOn", searchFilterMovementOperationDTO.getStartDate()));

        }
        if (searchFilterMovementOperationDTO.getEndDate() != null) {
            criteria.add(Restrictions.lt("audit.createdOn", searchFilterMovementOperationDTO.getEndDate()));
        }

        if (statusList.size() > 0) {
            criteria.add(Restrictions.in("status", statusList));
        }

        // This counts every row that passes all the restrictions added above, before any paging is
        // applied.
        criteria.setProjection(Projections.rowCount());
        Long count = (Long) criteria.uniqueResult();

        // The page count is rounded up. With 25 rows and a pageSize of 10, 25 % 10 is 5, so the
        // result is 2 + 1 = 3 pages. With 20 rows it is exactly 2. A pageSize of 0 throws
        // ArithmeticException.
        Long numPages = Long.MIN_VALUE;
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }
        // pageNumber is zero-based: page 2 with a pageSize of 10 starts at row 20.
        int initPage = pageNumber * pageSize;

        // The descriptions and folios option lists are always returned empty. Only places and
        // statuses are filled from the data.
        List<Map<String, Object>> descriptions = new ArrayList<>();
        filters.put("descriptions", descriptions);
        List<Map<String, Object>> folios = new ArrayList<>();
        filters.put("folios", folios);
        List<Map<String, Object>> placeOriginOut = new ArrayList<>();
        // Collects the distinct origin places that pass the current filters, each as a map with
        // "key" (the UUID) and "name". Because of the alias swap, these come from auxPlace outside
        // the "request" view.
        criteria.setProjection(
                Projections.projectionList()
                        .add(Projections.distinct(
                                Projections.property("place.uuid").as("key")
                        ))
                        .add(Projections.property("place.name").as("name")))
        ;
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        placeOriginOut = criteria.list();
        filters.put("placeOrigin", placeOriginOut);

        List<Map<String, Object>> placeAux = new ArrayList<>();
        // The same option query for the other place role, read through the auxPlace alias.
        criteria.setProjection(
                Projections.projectionList()
                        .add(Projections.distinct(
                                Projections.property("auxPlace.uuid").as("key")
                        ))
                        .add(Projections.property("auxPlace.name").as("name")))
        ;
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        placeAux = criteria.list();
        filters.put("auxPlace", placeAux);

        List<Map<String, Object>> status = new ArrayList<>();
        // Distinct statuses among the filtered orders, with the enum value stored under both "key"
        // and "name".
        criteria.setProjection(
                Projections.projectionList()
                        .add(Projections.distinct(
                                Projections.property("status").as("key")
                        ))
                        .add(Projections.property("status").as("name")))
        ;
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        status = criteria.list();
        filters.put("statuses", status);


        // The option projections are cleared and the transformer reset before the row projection
        // goes on. ALIAS_TO_ENTITY_MAP then turns each row into a map keyed by the aliases in
        // pjList.
        criteria.setProjection(null);

        criteria.setResultTransformer(Criteria.ROOT_ENTITY);
        criteria.setProjection(pjList);
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        // Rows come newest first by creation time. Max results and first result limit the query to
        // the requested page.
        criteria.addOrder(Order.desc("audit.createdOn"));
        criteria.setMaxResults(pageSize);
        criteria.setFirstResult(initPage);

        // With no matching rows the page query is skipped, and the empty page carries no filters.
        // Its total page count is 0, because 0 % pageSize is 0.
        if (count != 0) {
            PagePos<Map<String, Object>> page = new PagePos();
            List<Map<String, Object>> results = (List<Map<String, Object>>) criteria.list();
            page.setRequest(results);
            page.setFilters(filters);
            page.setTotalItems(count);
            page.setTotalPages(numPages);
            return page;
        } else {
            PagePos<Map<String, Object>> page = new PagePos();
            page.setRequest(new ArrayList<>(0));
            page.setTotalItems(count);
            page.setTotalPages(numPages);
            return page;
        }
    }

    /**
     * Loads the orders whose UUIDs are in the list and sends each one as a FORWARD_REQUEST_ORDER
     * backend message. The loop pauses 10 ms after each message.
     */
    @Override
    public void localForwarding(List<UUID> list) {
        LOGGER.info("Request Order local forwarding");
        int count = 0;
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(RequestOrder.class);
        criteria.add(Restrictions.in("uuid", list));
        List<RequestOrder> requestOrders = criteria.list();
        if (requestOrders != null) {
            for (RequestOrder requestOrder : requestOrders) {
                // The hydrated operation is cast back to RequestOrder, because this query only
                // returns request orders.
                RequestOrder requestOrderMessage = (RequestOrder) this.operationService.getOperationHidrated(requestOrder);
                this.messageCreatorService.createBackendMessage(requestOrderMessage, MessageAction.FORWARD_REQUEST_ORDER);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // We've been interrupted: no more crunching.
                    LOGGER.warn("Interrupt!", e);
                    // Restoring the interrupt flag lets the loop go on. Each later Thread.sleep
                    // then throws at once, so the remaining messages are sent without the pause.
                    Thread.currentThread().interrupt();
                }
                count++;
                LOGGER.info(String.format("Request order messages created: %d", count));
            }
        }
    }

    /**
     * Sends the same FORWARD_REQUEST_ORDER messages as localForwarding, but with no pause between
     * them. The orders are selected by UUID alone.
     */
    @Override
    public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
        LOGGER.info("RequestOrder cloud forwarding");
        int count = 0;
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(RequestOrder.class);
        criteria.add(Restrictions.in("uuid", list));
        List<RequestOrder> requestOrders = criteria.list();
        if (requestOrders != null) {
            for (RequestOrder requestOrder : requestOrders) {
                RequestOrder requestOrderMessage = (RequestOrder) this.operationService.getOperationHidrated(requestOrder);
                this.messageCreatorService.createBackendMessage(requestOrderMessage, MessageAction.FORWARD_REQUEST_ORDER);

                count++;
                LOGGER.info(String.format("RequestOrder messages created: %d", count));
            }
        }
    }
}
