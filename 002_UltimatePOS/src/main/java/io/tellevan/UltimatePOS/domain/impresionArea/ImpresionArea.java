package io.tellevan.UltimatePOS.domain.impresionArea;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.tellevan.UltimatePOS.catalog.domain.ImpressionAreaCatalog;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A printing area, such as kitchen or bar, where the orders of its products are printed. It
 * belongs to enterprises through ImpressionAreaCatalog rows.
 */
@Entity
@Table(name = "tblpos_impresion_area", indexes = { @Index(columnList = "pos_imp_area_name") })
public class ImpresionArea implements Serializable, SerializedEntity {

	// No generator is declared, so the uuid must be set before persisting. The column keeps the
	// default name "uuid", which native queries read.
	@Id
	private UUID uuid;

	@Column(name = "pos_imp_area_name")
	private String name;

	@Column(name = "pos_imp_area_is_enabled")
	private Boolean enabled;

	// Loaded lazily. Reading it outside an open persistence context can fail.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	// Neither persisted nor serialized. It starts empty on every instance.
	@Transient
	@JsonIgnore
	private List<ImpressionAreaCatalog> catalog = new ArrayList<>();

	public ImpresionArea() {
	}

	public ImpresionArea(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public List<ImpressionAreaCatalog> getCatalog() {
		return catalog;
	}

	public void setCatalog(List<ImpressionAreaCatalog> catalog) {
		this.catalog = catalog;
	}

}
