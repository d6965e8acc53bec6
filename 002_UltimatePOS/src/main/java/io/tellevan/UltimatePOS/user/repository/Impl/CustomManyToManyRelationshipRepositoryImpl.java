/*
 * Runs relationship lookups against a ManyToManyRelationship subtype that the caller chooses
 * through the dtype argument. The row lookups use Hibernate Criteria on the unwrapped Session, and
 * existAll uses a JPQL count. Rows are matched on their entityUuid column and, where one is given,
 * on their enterprise.
 */
package io.tellevan.UltimatePOS.user.repository.Impl;

import io.tellevan.UltimatePOS.catalog.domain.ManyToManyRelationship;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.repository.CustomManyToManyRelationshipRepository;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CustomManyToManyRelationshipRepositoryImpl implements CustomManyToManyRelationshipRepository {

    @Autowired
    private EntityManager entityManager;

    @Override
    @Transactional
    public List<? extends ManyToManyRelationship> findById(Class<? extends ManyToManyRelationship> dtype, UUID uuid) {
        Session session = entityManager.unwrap(Session.class);
        // Despite the parameter name, the filter is on entityUuid. It returns every row of the
        // subtype pointing at that entity, the same rows as findByEntity.
        Criteria criteria = session.createCriteria(dtype)
                .add(Restrictions.eq("entityUuid", uuid));
        return criteria.list();
    }

    @Override
    public Optional<? extends ManyToManyRelationship> findByEntityAndEnterprise(Class<? extends ManyToManyRelationship> dtype, UUID entityUuid, Enterprise enterprise) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(dtype)
                .add(Restrictions.eq("entityUuid", entityUuid))
                .add(Restrictions.eq("enterprise", enterprise));
        // uniqueResult returns null when nothing matches and throws when more than one row
        // matches. Callers therefore rely on at most one row per entity and enterprise.
        Object object = criteria.uniqueResult();
        if (Objects.isNull(object)) {
            return Optional.empty();
        }
        // Casts through dtype so the Optional carries the requested subtype.
        return Optional.of(dtype.cast(object));
    }

    @Override
    @Transactional
    public List<? extends ManyToManyRelationship> findByEntity(Class<? extends ManyToManyRelationship> dtype, UUID entityUuid) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(dtype)
                .add(Restrictions.eq("entityUuid", entityUuid));
        List<? extends ManyToManyRelationship> list = criteria.list();
        // Turns a null result into an empty list, so callers can iterate without a null check.
        if (list == null) return Collections.emptyList();
        return list;
    }

    @Override
    public boolean existAll(Class<? extends ManyToManyRelationship> dtype, List<UUID> entitys, Enterprise enterprise, Class entity) {
        long size = entitys.size();
        String dtypeName = dtype.getName();
        String entityName = entity.getName();
        // The entity names are spliced into the JPQL as fully qualified class names. The join
        // links each relationship row to its target entity, and the select compares the matched
        // row count with the list size.
        Query query = entityManager.createQuery("Select COUNT(c.uuid) = :size  from " + dtypeName + " c inner join " + entityName + " t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid in (:entities)")
                .setParameter("enterprise", enterprise)
                .setParameter("entities", entitys)
                .setParameter("size", size);
        // Returns true only when the count equals the list size. For example, with entities u1, u2
        // and u3 where rows exist for u1 and u2 only, the count is 2 against a size of 3, giving
        // false. A list repeating u1 twice with one matching row counts 1 against 2, which is also
        // false.
        boolean response = (Boolean) query.getSingleResult();
        return response;
    }
}
