package io.tellevan.UltimatePOS.multitenant.entity;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A tenant of the installation. Its data lives in the PostgreSQL schema it names; the tenant rows
 * themselves live in the default schema.
 */
@Entity
@Table(name = "mt_tenant")
public class Tenant implements Serializable {

	@Id
	@Column(name = "tenant_uuid_id")
	private UUID uuid;

	@Column(name = "tenant_str_schema")
	private String schema;

	@OneToMany(mappedBy = "tenant")
	private List<TenantConnection> conections;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public List<TenantConnection> getConections() {
		return conections;
	}

	public void setConections(List<TenantConnection> conections) {
		this.conections = conections;
	}
}
