/*
 * Manages expense classifications: it saves them together with their catalog links, fetches them
 * by id, lists them for the owner, and lists or pages those linked to an enterprise. Enterprise
 * scope comes from ExpensesClassificationCatalog rows, whose entityUuid holds a classification's
 * uuid. That column is used as a subquery in Criteria queries and as a join in the JPQL lookup.
 * Criteria queries run on the Hibernate Session unwrapped from the injected EntityManager and
 * leave out rows flagged as deleted.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ExpensesClassificationCatalog;
import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.repository.ExpensesClassificationRepository;
import io.tellevan.UltimatePOS.service.ExpensesClassificationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpensesClassificationServiceImpl extends BaseServiceImpl implements ExpensesClassificationService {

    private ExpensesClassificationRepository expensesClassificationRepository;
    private EntityManager entityManager;
    private ManyToManyRelationshipService manyToManyRelationshipService;

    @Autowired
    public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
        this.manyToManyRelationshipService = manyToManyRelationshipService;
    }

    @Autowired
    public void setExpensesClassificationRepository(ExpensesClassificationRepository expensesClassificationRepository) {
        this.expensesClassificationRepository = expensesClassificationRepository;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public ExpensesClassification saveObjectFromMessage(ExpensesClassification entity) {
        // The catalog list is read from the argument before saving, since the repository's
        // returned instance replaces the reference. Links are updated only for a non-empty list,
        // keyed by the saved entity's uuid, and the entity is then saved again.
        List<ExpensesClassificationCatalog> catalogs = entity.getCatalog();
        entity = expensesClassificationRepository.save(entity);
        if (catalogs != null && !catalogs.isEmpty()) {
            manyToManyRelationshipService.updateManyToManyRelationship(ExpensesClassificationCatalog.class, catalogs, entity.getUuid());
        }
        return expensesClassificationRepository.save(entity);
    }

    @Override
    public Optional<ExpensesClassification> get(String id) {
        // The lookup is not scoped to an enterprise. An id that is not a valid UUID throws
        // IllegalArgumentException.
        return expensesClassificationRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<ExpensesClassification> getAll() {
        // Only the current owner's non-deleted classifications are returned.
        return expensesClassificationRepository.findByOwnerAndDelete(this.getOwner(), Boolean.FALSE);
    }

    @Override
    public void delete(String id) {
    }

    @Override
    public ExpensesClassification save(ExpensesClassification entity) {
        // A UUID is assigned only when missing. Unlike saveObjectFromMessage, this path leaves
        // catalog links alone.
        if (entity.getUuid() == null) {
            entity.setUuid(UUID.randomUUID());
        }
        return expensesClassificationRepository.save(entity);
    }

    @Override
    public PagePos<ExpensesClassification> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros, Enterprise enterprise) {
        getOwner();
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(ExpensesClassification.class).add(Restrictions.eq("delete", Boolean.FALSE));

        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ExpensesClassificationCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));

        // An absent or null "name" entry means no text filter. A value that is not a String throws
        // ClassCastException.
        String searchParam = filtros.containsKey("name") && filtros.get("name") != null ? (String) filtros.get("name") : "";

        if (!StringUtils.isEmpty(searchParam)) {
            // The search text matches either name or key, case-insensitively and anywhere in the
            // value.
            Criterion claveCrit = Restrictions.ilike("name", searchParam, MatchMode.ANYWHERE);
            Criterion nameCrit = Restrictions.ilike("key", searchParam, MatchMode.ANYWHERE);
            Criterion completeCriterion = Restrictions.disjunction()
                    .add(claveCrit)
                    .add(nameCrit);
            criteria.add(completeCriterion);
        }
        // rowCount is one row per classification here, because no joins are added.
        Long count = (Long) criteria.setProjection(Projections.rowCount())
                .uniqueResult();
        Long numPages;
        // Ceiling division: 25 rows at a page size of 10 give 3 pages, and 20 rows give 2.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }
        int initPage = (pageNumber * pageSize);
        // Clearing the projection makes the later list return entities. They are ordered newest
        // first by audit.createdOn and start at pageNumber times pageSize, so page 0 starts at row
        // 0.
        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.desc("audit.createdOn"));
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);
        // When the count is zero, the query is skipped and an empty list is returned with the
        // totals.
        if (count != 0) {
            PagePos<ExpensesClassification> page = new PagePos<>();
            List<ExpensesClassification> results = criteria.list();
            page.setRequest(results);
            page.setTotalItems(count);
            page.setTotalPages(numPages);
            return page;
        } else {
            PagePos<ExpensesClassification> page = new PagePos<>();
            page.setRequest(new ArrayList<>(0));
            page.setTotalItems(count);
            page.setTotalPages(numPages);
            return page;
        }
    }

    @Override
    public List<ExpensesClassification> findAll(Enterprise enterprise) {
        getOwner();

        Session session = entityManager.unwrap(Session.class);
        // Returns every non-deleted classification of the enterprise, newest first, without
        // paging.
        Criteria criteria = session.createCriteria(ExpensesClassification.class)
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .addOrder(Order.desc("audit.createdOn"));

        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ExpensesClassificationCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add(Property.forName("uuid").in(filterEnterprise));

        List<ExpensesClassification> all = criteria.list();
        return all;
    }

    @Override
    public Optional<ExpensesClassification> get(String id, Enterprise enterprise) {
        // The join ties the lookup to the enterprise, so a classification linked only to another
        // enterprise is not found. An id that is not a valid UUID throws.
        TypedQuery<ExpensesClassification> query1 = this.entityManager.createQuery("Select t from ExpensesClassificationCatalog c inner join ExpensesClassification t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid", ExpensesClassification.class).setParameter("enterprise", enterprise).setParameter("uuid", UUID.fromString(id));
        ExpensesClassification expensesClassification = null;
        // Only no match yields an empty Optional; other failures, including several matches, propagate.
        try {
            expensesClassification = query1.getSingleResult();
        } catch (NoResultException e) {
        }
        return Optional.ofNullable(expensesClassification);
    }

}
