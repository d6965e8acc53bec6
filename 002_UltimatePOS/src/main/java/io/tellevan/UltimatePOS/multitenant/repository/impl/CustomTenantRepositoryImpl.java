/*
 * Runs the available-connection tenant lookup as a JPA Criteria query through the injected
 * EntityManager. The tenant root is inner-joined to its connections and filtered to connections
 * whose available flag is true. The tenants that match are returned as a list.
 */
package io.tellevan.UltimatePOS.multitenant.repository.impl;

import io.tellevan.UltimatePOS.multitenant.entity.Tenant;
import io.tellevan.UltimatePOS.multitenant.entity.TenantConnection;
import io.tellevan.UltimatePOS.multitenant.repository.CustomTenantRepository;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CustomTenantRepositoryImpl implements CustomTenantRepository {

    @Autowired
    private EntityManager entityManager;

    @Override
    public List<Tenant> getTenantListAvailableConnection() {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();

        CriteriaQuery<Tenant> query = builder.createQuery(Tenant.class);

        Root<Tenant> tenant = query.from(Tenant.class);

        // The inner join drops tenants with no connections. No distinct is set, so a tenant with
        // two available connections comes back twice.
        Join<Tenant, TenantConnection> connection = tenant.join("conections", JoinType.INNER);

        List<Predicate> criteriaList = new ArrayList<>();

        Predicate available = builder.equal(connection.get("available"), true);
        criteriaList.add(available);

        // The list holds a single predicate, so the AND reduces to the available check alone.
        query.where(builder.and(criteriaList.toArray(new Predicate[criteriaList.size()])));


        TypedQuery<Tenant> tenantQuery = entityManager.createQuery(query);
        // An empty list, not null, is returned when no tenant has an available connection.
        return tenantQuery.getResultList();
    }
}
