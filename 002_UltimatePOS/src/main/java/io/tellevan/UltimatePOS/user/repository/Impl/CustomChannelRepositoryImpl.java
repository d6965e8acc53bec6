/*
 * Builds two channel lookups by hand, both returning only available channels that are tied to a
 * place. The first query keeps any such channel. The second keeps only channels whose place is a
 * non-deleted place of one of the given enterprises. The first uses the JPA Criteria API. The
 * second unwraps the Hibernate Session from the same injected EntityManager and uses Hibernate
 * Criteria with a detached subquery.
 */
package io.tellevan.UltimatePOS.user.repository.Impl;

import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.repository.CustomChannelRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomChannelRepositoryImpl implements CustomChannelRepository {

    /**
     * Injected EntityManager that both queries run through.
     */
    @Autowired
    private EntityManager entityManager;

    @Override
    public List<Channel> findAllBroadcastLocalChannels() {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Channel> query = builder.createQuery(Channel.class);
        Root<Channel> channel = query.from(Channel.class);
        // The inner join drops channels with no place, so only place-bound channels reach the
        // filters.
        Join<Channel, Place> place = channel.join("place", JoinType.INNER);
        List<Predicate> criteriaList = new ArrayList<>();
        Predicate available = builder.equal(channel.get("available"), Boolean.TRUE);
        Predicate placeExist = builder.isNotNull(place.get("uuid"));
        criteriaList.add(available);
        criteriaList.add(placeExist);
        // Combines the predicates with AND: available is true and the joined place has a uuid.
        query.where(builder.and(criteriaList.toArray(new Predicate[0])));
        TypedQuery<Channel> tenantQuery = entityManager.createQuery(query);
        return tenantQuery.getResultList();
    }


    @Override
    public List<Channel> findAllPlaceChannelByEnterprises(List<Enterprise> enterprises) {

        // Reduces the enterprises to their uuids for the IN restriction. A null list or a null
        // element throws here, before any query runs.
        List<UUID> enterprisesUUID = enterprises.stream().map(enterprise -> enterprise.getUuid()).collect(Collectors.toList());

        Session session = entityManager.unwrap(Session.class);
        // Subquery selecting the uuids of places whose enterprise is in the list and whose deleted
        // flag is false. For example, enterprise A with live place P1 and deleted place P2 yields
        // only P1.
        DetachedCriteria allPlaces = DetachedCriteria
                .forClass(Place.class)
                .createAlias("enterprise", "enterprise")
                .add(Restrictions.in("enterprise.uuid", enterprisesUUID))
                .add(Restrictions.eq("deleted", Boolean.FALSE))
                .setProjection(
                        Projections.projectionList().add(Projections.property("uuid").as("uuid"))
                );
        // Outer query over channels. Because place.uuid must be in the subquery result, a channel
        // without a place never matches, despite the left joins. Continuing the example, the
        // result is the available channels of P1.
        Criteria criteria = session.createCriteria(Channel.class)
                .createAlias("place", "place", org.hibernate.sql.JoinType.LEFT_OUTER_JOIN)
                .createAlias("enterprise", "enterprise", org.hibernate.sql.JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("available", Boolean.TRUE))
                .add(Property.forName("place.uuid").in(allPlaces));

        // The Hibernate Criteria API returns a raw List, so the elements are treated as Channel
        // without a checked cast.
        return criteria.list();
    }
}
