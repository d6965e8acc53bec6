/*
 * Tenant repository keyed by UUID that combines the standard Spring Data CRUD operations with the
 * custom available-connection query declared in CustomTenantRepository.
 */
package io.tellevan.UltimatePOS.multitenant.repository;

import io.tellevan.UltimatePOS.multitenant.entity.Tenant;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface TenantRepository extends CrudRepository<Tenant, UUID>, CustomTenantRepository {
    //get count Tenants
    long count();
}
