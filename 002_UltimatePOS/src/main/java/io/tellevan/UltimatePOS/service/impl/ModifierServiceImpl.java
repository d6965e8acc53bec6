/*
 * Stores, validates and looks up modifiers, scoped to the current owner and, for paged and single
 * lookups, to an enterprise. Enterprise links live in separate ModifierCatalog rows that point at
 * a modifier through entityUuid, so enterprise-scoped queries filter or join on that table.
 * saveObjectFromMessage writes the modifier first and then its catalog links, keyed by the saved
 * uuid. The paged search runs the same Hibernate Criteria twice: once to count rows and once to
 * fetch one page.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ModifierCatalog;
import io.tellevan.UltimatePOS.domain.Modifier;
import io.tellevan.UltimatePOS.repository.ModifierRepository;
import io.tellevan.UltimatePOS.service.ModifierService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import lombok.Setter;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModifierServiceImpl extends BaseServiceImpl implements ModifierService {

    private static final Boolean TRUE = true;
    private static final Boolean FALSE = false;
    /**
     * Key under which the validation maps report their result.
     */
    private static final String IS_VALID = "isValid";

    @Setter(onMethod_ = @Autowired)
    private EntityManager entityManager;

    @Setter(onMethod_ = @Autowired)
    private ModifierRepository modifierRepository;

    @Setter(onMethod_ = @Autowired)
    private ManyToManyRelationshipService manyToManyRelationshipService;

    @Override
    public Optional<Modifier> get(String id) {
        // UUID.fromString throws IllegalArgumentException when the id is not a well-formed UUID.
        return  modifierRepository.findById(UUID.fromString(id));
    }

    @Override
    public void delete(String id) {

    }

    @Override
    public Modifier save(Modifier modifier) { return modifierRepository.save(modifier); }

    @Override
    public Map<String, Object> delete(UUID uuid) { return null;  }

    @Override
    public Iterable<Modifier> getAll() {
        // Lists only the modifiers belonging to the owner returned by the inherited getOwner.
        User owner = getOwner();
        return modifierRepository.findByOwner(owner);
    }

    @Override
    public Map<String, Object> validateFromRequestBody(Modifier modifier) {
        // Code is checked before description, and the first map whose isValid is false is returned
        // as is; on success the description's map is returned with isValid set to true.
        Map<String, Object > response = new HashMap<>();
        response = StringsUtils.validateVariables(modifier.getCode(), FALSE, "Clave");
        if( !(Boolean) response.get(IS_VALID))
            return response;
        response = StringsUtils.validateVariables(modifier.getDescription(), FALSE, "Descripci\u00f3n");
        if( !(Boolean) response.get(IS_VALID))
            return response;
        response.put(IS_VALID, TRUE);
        return response;
    }

    @Override
    public Modifier update(Modifier modifier) {
        return modifierRepository.save(modifier);
    }

    @Override
    public Modifier saveObjectFromMessage(Modifier entity) {
        // The catalog list is read before the save because entity is then replaced by the object
        // save returns.
        List<ModifierCatalog> catalogs = entity.getCatalog();
        entity = modifierRepository.save(entity);
        if(catalogs != null && !catalogs.isEmpty()) {
            // Links are written against the saved entity's uuid and only when at least one catalog
            // is given.
            manyToManyRelationshipService.updateManyToManyRelationship(ModifierCatalog.class, catalogs, entity.getUuid());
        }
        return entity;
    }

    @Override
    public PagePos<Modifier> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros, Enterprise enterprise) {
        User owner = getOwner();
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("code").as("code"))
                .add(Projections.property("description").as("description"));
        Criteria criteria = session.createCriteria(Modifier.class);
        criteria.createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN);

        // Subquery: uuids of the modifiers linked to the enterprise
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ModifierCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        // Keeps only modifiers whose uuid appears as entityUuid in a ModifierCatalog row for this
        // enterprise.
        criteria.add(Property.forName("uuid").in(filterEnterprise));

        criteria.add(Restrictions.eq("deleted", false));


        // A missing or null param becomes the empty string; with MatchMode.ANYWHERE that yields
        // the pattern "%", which matches every non-null code or description.
        String searchParam = filtros.containsKey("param") && filtros.get("param") != null? (String) filtros.get("param") : "";
        Criterion codeCrit  = Restrictions.ilike("code", searchParam, MatchMode.ANYWHERE);
        Criterion descriptionCrit  = Restrictions.ilike("description", searchParam, MatchMode.ANYWHERE);
        Criterion completeCriterion = Restrictions.disjunction()
                .add(codeCrit)
                .add(descriptionCrit);
        criteria.add(completeCriterion);
        criteria.add(Restrictions.eq("owner", owner));
        // The row-count projection is swapped for the column projection further down, so this same
        // criteria object also serves the page query.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;
        // Rounds up to whole pages: 23 rows at size 10 gives 3 pages, 20 rows gives 2. pageSize
        // must be positive, since long division by zero throws ArithmeticException.
        if( count % pageSize  == 0)
            numPages = count / pageSize;
        else
            numPages = (count / pageSize) + 1;
        // pageNumber is zero-based: page 2 at size 10 starts at row 20.
        int initPage  = pageNumber * pageSize;
        criteria.setProjection(projections);
        // Each listed element is a map of uuid, code and description rather than a Modifier
        // instance.
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);
        // Ordering by uuid keeps page boundaries stable between requests.
        criteria.addOrder(Order.asc("uuid"));
        PagePos<Modifier> page = new PagePos<Modifier>();
        // The page query is skipped entirely when the count is zero.
        if( count != 0 )
            page.setRequest( criteria.list() );
        else
            page.setRequest(new ArrayList<Modifier>(0));
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    @Override
    public Optional<Modifier> get(String id, Enterprise enterprise) {
        // The join through ModifierCatalog finds the modifier only if it is linked to the given
        // enterprise.
        TypedQuery<Modifier> query = entityManager.createQuery("Select t from ModifierCatalog c inner join Modifier t on (t.uuid = c.entityUuid) " +
                "where c.enterprise = :enterprise and t.uuid = :uuid", Modifier.class)
                .setParameter("enterprise", enterprise)
                .setParameter("uuid", UUID.fromString(id));
        Modifier modifier = null;
        try {
            // getSingleResult throws NoResultException when nothing matches; it is caught so the
            // method returns an empty Optional.
            modifier = query.getSingleResult();
        }catch (NoResultException e) {

        }
        return Optional.ofNullable(modifier);
    }
}
