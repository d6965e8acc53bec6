package io.tellevan.UltimatePOS.user.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.catalog.domain.ZoneCatalog;
import io.tellevan.UltimatePOS.domain.ItemZone;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A group of places of an owner. The enterprises that see a zone are ZoneCatalog rows keyed by
 * its uuid.
 */
@Entity
@Table(name = "usr_zone")
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Zone implements Auditable, Serializable {

	private static final long serialVersionUID = 1L;

	// No generator is declared; ZoneService.save gives a random uuid when it is missing.
	@Id
	private UUID uuid;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private User owner;

	// Inverse side of Place.zone, read only by Criteria joins.
	@OneToMany(mappedBy = "zone", fetch = FetchType.LAZY)
	@JsonIgnore
	private Set<Place> places = new HashSet<>();

	// Inverse side of ItemZone.zone: the items sold in the zone.
	@OneToMany(mappedBy = "zone", fetch = FetchType.LAZY)
	@JsonIgnore
	private Set<ItemZone> items = new HashSet<>();

	// Neither persisted nor serialized; the catalog rows are saved apart, keyed by this uuid.
	@Transient
	@JsonIgnore
	private List<ZoneCatalog> catalog = new ArrayList<>();

	@Embedded
	private Audit audit;

	public Zone() {
	}

	/**
	 * Sets only the id; BaseSerializer.softHydrateObject builds references this way.
	 */
	public Zone(UUID uuid) {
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

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public List<ZoneCatalog> getCatalog() {
		return catalog;
	}

	public void setCatalog(List<ZoneCatalog> catalog) {
		this.catalog = catalog;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	// ItemZone's equals and hashCode compare zones, so two loads of one zone must be equal: the
	// uuid decides.
	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof Zone && uuid != null && uuid.equals(((Zone) obj).getUuid()));
	}

}
