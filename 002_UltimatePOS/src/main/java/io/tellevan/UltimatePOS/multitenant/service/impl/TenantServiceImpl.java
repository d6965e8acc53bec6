/*
 * Implements the tenant service by passing each call through to the tenant repository. Saving from
 * a message and plain saving both persist through the same repository save.
 */
package io.tellevan.UltimatePOS.multitenant.service.impl;

import io.tellevan.UltimatePOS.multitenant.DataBaseSessionManager;
import io.tellevan.UltimatePOS.multitenant.entity.Tenant;
import io.tellevan.UltimatePOS.multitenant.repository.TenantRepository;
import io.tellevan.UltimatePOS.multitenant.service.TenantService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantServiceImpl implements TenantService {

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private DataBaseSessionManager dataBaseSessionManager;

    @Override
    public Tenant saveObjectFromMessage(Tenant entity) {
        return tenantRepository.save(entity);
    }

    @Override
    public Optional<Tenant> get(String id) {
        // The String id is parsed with UUID.fromString, so a malformed id throws
        // IllegalArgumentException before any lookup runs.
        return tenantRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<Tenant> getAll() {
        return tenantRepository.findAll();
    }

    @Override
    public void delete(String id) {
        // Deleting tenants is not supported; every call throws.
        throw new UnsupportedOperationException();
    }

    //Save Tenant in Muti-Tenant DB
    @Override
    public Tenant save(Tenant entity) {
        return tenantRepository.save(entity);
    }

    @Override
    public List<Tenant> getTenantsWithConnectionAvalable() {
        // Hands off to the Criteria-based query in the custom repository implementation, including
        // its duplicate rows.
        return tenantRepository.getTenantListAvailableConnection();
    }

    @Override
    public long countTenant() {
        // Counts every tenant row through the repository.
        return tenantRepository.count();
    }

}
