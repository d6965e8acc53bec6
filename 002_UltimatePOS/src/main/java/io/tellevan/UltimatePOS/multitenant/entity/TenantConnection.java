/*
 * JPA entity for a row of mt_tenant_connection that ties one Tenant to an availability flag. This
 * side holds the foreign key that Tenant's connection list maps back to.
 */
package io.tellevan.UltimatePOS.multitenant.entity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A connection of a tenant. The daemon only serves tenants that have an available one.
 */
@Entity
@Table(name = "mt_tenant_connection")
public class TenantConnection implements Serializable {

	@Id
	@Column(name = "tenant_connection_uuid_id")
	private UUID uuid;

	@Column(name = "tenant_connection_is_available")
	private boolean available;

	/**
	 * Owning side of the link: Tenant.conections is mappedBy this field, so only setTenant changes
	 * the stored foreign key.
	 */
	@ManyToOne
	@JoinColumn(name = "mt_tenant_uuid_tenant")
	private Tenant tenant;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
}
