/*
 * Declares the query for tenants that have at least one available connection.
 */
package io.tellevan.UltimatePOS.multitenant.repository;

import io.tellevan.UltimatePOS.multitenant.entity.Tenant;

import java.util.List;

public interface CustomTenantRepository {

    List<Tenant> getTenantListAvailableConnection();
}
