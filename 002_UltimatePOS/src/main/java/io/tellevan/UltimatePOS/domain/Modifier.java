package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.ModifierCatalog;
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
 * A modifier that presentations and kit components can offer, e.g. "sin cebolla". It is shared
 * between enterprises through ModifierCatalog rows and soft-deleted through the deleted flag.
 */
@Entity
@Table(name = "pos_modifiers", indexes = {
		@Index(columnList = "modifiers_str_code"),
		@Index(columnList = "usr_user_uuid_owner")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Modifier implements Serializable, SerializedEntity {

	@Id
	@Column(name = "modifiers_uuid_uuid")
	private UUID uuid;

	@Column(name = "modifiers_str_code")
	private String code;

	@Column(name = "modifiers_str_description")
	private String description;

	// New instances start as not deleted.
	@Column(name = "modifiers_is_deleted")
	private Boolean deleted = Boolean.FALSE;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	// Neither persisted nor serialized; the catalog rows are saved apart, keyed by this uuid.
	@Transient
	@JsonIgnore
	private List<ModifierCatalog> catalog = new ArrayList<>();

	public Modifier() {
	}

	// Sets only the id; every other field keeps its default.
	public Modifier(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public List<ModifierCatalog> getCatalog() {
		return catalog;
	}

	public void setCatalog(List<ModifierCatalog> catalog) {
		this.catalog = catalog;
	}
}
