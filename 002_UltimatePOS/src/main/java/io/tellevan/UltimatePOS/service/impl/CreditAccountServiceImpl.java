/*
 * Looks up, saves and lists credit accounts through Hibernate Criteria queries on the JPA session,
 * scoping most reads to the user returned by the inherited getOwner() and, where given, to an
 * enterprise and a client. The paged listing builds one Criteria and reuses it three times: first
 * for a row count, then for the distinct clients among all matches, then for the requested page of
 * rows. Each projection replaces the one before it, so that order of steps matters. save fills in
 * a missing UUID and owner before persisting, which the other lookups depend on for matching.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.repository.CreditAccountRepository;
import io.tellevan.UltimatePOS.service.CreditAccountService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CreditAccountServiceImpl extends BaseServiceImpl implements CreditAccountService {

    private CreditAccountRepository creditAccountRepository;

    private EntityManager entityManager;

    @Autowired
    public void setCreditAccountRepository(CreditAccountRepository creditAccountRepository) {
        this.creditAccountRepository = creditAccountRepository;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    @Override
    public CreditAccount saveObjectFromMessage(CreditAccount entity){
        return creditAccountRepository.save(entity);
    }


    @Override
    public Optional<CreditAccount> get(String id) {
        // Results are limited to the current owner, so an account with a valid id that belongs to
        // another owner comes back as an empty Optional.
        User owner = this.getOwner();
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(CreditAccount.class);
        // UUID.fromString throws IllegalArgumentException on a malformed id before any query runs.
        criteria.add(Restrictions.eq("uuid", UUID.fromString(id)));
        criteria.add(Restrictions.eq("owner", owner));
        return Optional.ofNullable((CreditAccount) criteria.uniqueResult());
    }

    @Override
    public Iterable<CreditAccount> getAll() {
        return null;
    }

    @Override
    public void delete(String id) {

    }

    @Override
    public CreditAccount save(CreditAccount entity) {
        // A new account gets a random UUID here, because lookups in this class match on uuid
        // rather than on the database key.
        if (entity.getUuid() == null){
            entity.setUuid(UUID.randomUUID());
        }
        if (entity.getOwner() == null){
            User owner = getOwner();
            entity.setOwner(owner);
        }
        return creditAccountRepository.save(entity);
    }

    @Override
    public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
        return null;
    }



    @Override
    public PagePos<?> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros){
        User owner = this.getOwner();
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(CreditAccount.class);
        String term = (String) filtros.get("name");
        Map<String, Object> param = (Map<String, Object>) filtros.get("param");
        Enterprise enterprise = (Enterprise) filtros.get("enterprise");
        // The alias defaults to an inner join, so accounts without a thirdPartie never appear in
        // the count or the page.
        criteria.createAlias("thirdPartie", "thirdPartie");
        List<String> clientsList = (List<String>) filtros.get("listClients");
        String startDateString = (String) filtros.get("startDate");
        String endDateString  = (String)filtros.get("endDate");
        // Dates must be in ISO-8601 local date-time form, or parse throws DateTimeParseException;
        // the range keeps start inclusive and end exclusive.
        if (startDateString != null && !startDateString.isEmpty()){
            LocalDateTime startDate = LocalDateTime.parse(startDateString);
            criteria.add(Restrictions.ge("audit.createdOn", startDate));
        }
        if (endDateString != null && !endDateString.isEmpty()){
            LocalDateTime endDate = LocalDateTime.parse(endDateString);
            criteria.add(Restrictions.lt("audit.createdOn",endDate));
        }
        // The term matches the client's name or clave, case-insensitively, anywhere in the text.
        if (!StringUtils.isEmpty(term)) {
            Criterion rest1= Restrictions.ilike("thirdPartie.name",term, MatchMode.ANYWHERE);
            Criterion rest2= Restrictions.ilike("thirdPartie.clave",term, MatchMode.ANYWHERE);
            criteria.add(Restrictions.or(rest1, rest2));
        }
        if (clientsList!= null && !clientsList.isEmpty()){
            List<UUID> uuids = new ArrayList<>();
            // Each id has to be a valid UUID string; one bad entry throws and stops the whole
            // listing.
            clientsList.forEach(clientId ->{
                uuids.add(UUID.fromString(clientId));
            });
            Criterion clientsCrit = Restrictions.in("thirdPartie.uuid",uuids);
            criteria.add(clientsCrit);
        }
        criteria.add(Restrictions.eq("delete",Boolean.FALSE));
        criteria.add(Restrictions.eq("enterprise",enterprise));
        criteria.add(Restrictions.eq("owner",owner));
        // The count comes from the same restrictions as the page, so totals and page contents
        // agree.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;
        // This is a ceiling division: count 45 with pageSize 20 gives 45 % 20 = 5, so 2 + 1 = 3
        // pages; count 40 gives exactly 2. A pageSize of 0 throws ArithmeticException.
        if (count % pageSize == 0) {
            numPages = (Long) (count / pageSize);
        } else {
            numPages = (Long) (count / pageSize) + 1;
        }

        // Zero-based offset: page 2 with pageSize 20 skips the first 40 rows.
        int initPage = pageNumber * pageSize;
        criteria.setProjection(null);
        Map<String, List<Map<String,Object>>> filters = new HashMap<>();
        List<Map<String, Object>> clients = new ArrayList<>();
        // The client list for the filter dropdown is built before the offset and limit are set, so
        // it covers every matching account and not only the current page.
        criteria.setProjection(Projections.projectionList()
                .add(Projections.distinct(Projections.property("thirdPartie.uuid").as("key")))
                .add(Projections.property("thirdPartie.name").as("name")));

        // Setting a projection resets the Criteria's result transformer, so the map transformer
        // must be set again after each projection, as it is here and below.
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        clients = criteria.list();
        filters.put("clients", clients);
        ProjectionList list = Projections.projectionList();
        list.add(Projections.property("uuid").as("uuid"));
        list.add(Projections.property("thirdPartie.name").as("client"));
        list.add(Projections.property("thirdPartie.clave").as("clave"));
        list.add(Projections.property("amount").as("amount"));
        list.add(Projections.property("audit.createdOn").as("date"));
        list.add(Projections.property("amountUsed").as("amountUsed"));
        list.add(Projections.property("validityDefault").as("validityDefault"));
        // This replaces the client projection with the per-account columns, each aliased to the
        // key it will carry in the result maps.
        criteria.setProjection(list);
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);
        criteria.addOrder(Order.desc("audit.createdOn"));
        PagePos<Map<String, Object>> page = new PagePos<>();
        // When nothing matches, the row query is skipped and the page carries an empty list, with
        // zero items and zero pages.
        if (count != 0) {
            List<Map<String, Object>> response = criteria.list();
            page.setRequest(response);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setFilters(filters);
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }


    @Override
    public CreditAccount getcreditAccountForClient(ThirdPartie client, Enterprise enterprise){
        User owner = this.getOwner();
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(CreditAccount.class);
        criteria.add(Restrictions.eq("delete",Boolean.FALSE));
        criteria.add(Restrictions.eq("enterprise",enterprise));
        criteria.add(Restrictions.eq("thirdPartie",client));
        criteria.add(Restrictions.eq("owner",owner));
        criteria.setMaxResults(1);
        CreditAccount creditAccount = (CreditAccount) criteria.uniqueResult();
        return creditAccount;
    }

    @Override
    public CreditAccount getcreditAccountForClient(UUID client, UUID enterprise){
        User owner = this.getOwner();
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(CreditAccount.class);
        criteria.createAlias("enterprise","enterprise");
        criteria.createAlias("thirdPartie","thirdPartie");
        criteria.add(Restrictions.eq("delete",Boolean.FALSE));
        criteria.add(Restrictions.eq("enterprise.uuid",enterprise));
        criteria.add(Restrictions.eq("thirdPartie.uuid",client));
        criteria.add(Restrictions.eq("owner",owner));
        criteria.setMaxResults(1);
        CreditAccount creditAccount = (CreditAccount) criteria.uniqueResult();
        return creditAccount;
    }

    @Override
    @Transactional
    public CreditAccount getCreditAccountHidrate(CreditAccount creditAccount){
         // The account is looked up by uuid alone; the left outer joins still return it when
         // enterprise, thirdPartie or owner is null, and the result is null if no row has that
         // uuid.
         this.getOwner();
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(CreditAccount.class)
                .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
                .createAlias("thirdPartie", "thirdPartie", JoinType.LEFT_OUTER_JOIN)
                .createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.eq("uuid", creditAccount.getUuid()));
        CreditAccount _creditAccount = (CreditAccount) criteria.uniqueResult();
        return _creditAccount;
    }
}
