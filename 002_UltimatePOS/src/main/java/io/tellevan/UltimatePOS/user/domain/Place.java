package io.tellevan.UltimatePOS.user.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A branch of an enterprise, with its address, contacts and optional zone. It is soft-deleted
 * through the deleted flag; one place per enterprise is the headquarters.
 */
@Entity
@Table(name = "usr_place")
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Place implements Auditable, Serializable {

	private static final long serialVersionUID = 1L;

	// No generator is declared, so the uuid is set before persisting.
	@Id
	private UUID uuid;

	private String name;

	// True for the places whose data is sent to the point of sale (PlaceRepository.findByEnterpriseAndPost).
	private Boolean post;

	@Embedded
	private Direction direction;

	@ManyToOne(fetch = FetchType.LAZY)
	private Enterprise enterprise;

	// Name of the message channel of the place.
	private String chanel;

	// Contact owns the foreign key; addContact sets the back-link. Contacts removed from the set
	// are deleted.
	@OneToMany(mappedBy = "place", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	private Set<Contact> contacts = new HashSet<>();

	private Boolean headQuarter;

	private Boolean deleted = Boolean.FALSE;

	@ManyToOne(fetch = FetchType.LAZY)
	private Zone zone;

	// Inverse side of User.places, read only by Criteria joins.
	@ManyToMany(mappedBy = "places", fetch = FetchType.LAZY)
	@JsonIgnore
	private Set<User> users = new HashSet<>();

	@Embedded
	private Audit audit;

	public Place() {
	}

	/**
	 * Sets only the id; used to build a reference to a stored place.
	 */
	public Place(UUID uuid) {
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

	public Boolean getPost() {
		return post;
	}

	public void setPost(Boolean post) {
		this.post = post;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	public String getChanel() {
		return chanel;
	}

	public void setChanel(String chanel) {
		this.chanel = chanel;
	}

	public Set<Contact> getContacts() {
		return contacts;
	}

	/**
	 * Gives the contact an id only if it lacks one, points it back at this place, then adds it.
	 */
	public void addContact(Contact contact) {
		if (contact.getUuid() == null) {
			contact.setUuid(UUID.randomUUID());
		}
		contact.setPlace(this);
		this.contacts.add(contact);
	}

	public Boolean getHeadQuarter() {
		return headQuarter;
	}

	public void setHeadQuarter(Boolean headQuarter) {
		this.headQuarter = headQuarter;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

}
