/*
 * Tenant service contract: message-driven persistence keyed by String ids, plus the list of
 * tenants with an available connection and a tenant count.
 */
package io.tellevan.UltimatePOS.multitenant.service;

import io.tellevan.UltimatePOS.multitenant.entity.Tenant;
import io.tellevan.UltimatePOS.service.MessageSupportService;

import java.util.List;

public interface TenantService extends MessageSupportService<Tenant, String> {

    List<Tenant> getTenantsWithConnectionAvalable();

    long countTenant();


}
