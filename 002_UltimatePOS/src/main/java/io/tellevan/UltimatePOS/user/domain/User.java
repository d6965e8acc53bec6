package io.tellevan.UltimatePOS.user.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A login of the system and the Spring Security principal. name is the login name and userName the
 * name shown. An employee or waiter belongs to an owner (a SUPERUSER) and may belong to a GROUP
 * user, its parent, whose roles it inherits. The pin is stored crypt()-hashed.
 */
@Entity
@Table(name = "usr_user")
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class User implements UserDetails, Auditable, Serializable {

	private static final long serialVersionUID = 1L;

	// No generator is declared, so the uuid is set before persisting.
	@Id
	private UUID uuid;

	private String name;

	private String userName;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String password;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String pin;

	@ManyToOne(fetch = FetchType.LAZY)
	private User owner;

	@Enumerated(EnumType.STRING)
	private UserType type;

	// AssignedRole owns the link; the assignments are saved apart (MyUserDetailsService).
	@OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
	private Set<AssignedRole> roles = new HashSet<>();

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "tbl_user_enterprise",
			joinColumns = @JoinColumn(name = "user_uuid"),
			inverseJoinColumns = @JoinColumn(name = "enterprise_uuid"))
	private Set<Enterprise> enterprises = new HashSet<>();

	// The same table is mapped row by row as UserPlaces.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "tbl_user_place",
			joinColumns = @JoinColumn(name = "user_uuid"),
			inverseJoinColumns = @JoinColumn(name = "place_uuid"))
	private Set<Place> places = new HashSet<>();

	// The group the user belongs to.
	@ManyToOne(fetch = FetchType.LAZY)
	private User parent;

	// Members of a group; inverse side of parent.
	@OneToMany(mappedBy = "parent", fetch = FetchType.LAZY)
	@JsonIgnore
	private Set<User> children = new HashSet<>();

	private String color;

	private String image;

	private Boolean delete = Boolean.FALSE;

	@Embedded
	private Audit audit;

	// Schema of the tenant the principal was loaded for; not persisted.
	@Transient
	@JsonIgnore
	private String tenant;

	public User() {
	}

	/**
	 * Sets only the id; BaseSerializer.softHydrateObject builds references this way.
	 */
	public User(UUID uuid) {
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public UserType getType() {
		return type;
	}

	public void setType(UserType type) {
		this.type = type;
	}

	public Set<AssignedRole> getRoles() {
		return roles;
	}

	public void setRoles(Set<AssignedRole> roles) {
		this.roles = roles;
	}

	public Set<Enterprise> getEnterprises() {
		return enterprises;
	}

	public void addEnterprise(Enterprise enterprise) {
		this.enterprises.add(enterprise);
	}

	public Set<Place> getPlaces() {
		return places;
	}

	public void addPlace(Place place) {
		this.places.add(place);
	}

	public User getParent() {
		return parent;
	}

	public void setParent(User parent) {
		this.parent = parent;
	}

	public Set<User> getChildren() {
		return children;
	}

	public void setChildren(Set<User> children) {
		this.children = children;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	/**
	 * The names of the assigned roles. Permissions themselves are checked by
	 * MyUserDetailsService.check, not through these authorities.
	 */
	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return roles.stream().map(assignedRole -> new SimpleGrantedAuthority(assignedRole.getRole().getName()))
				.collect(Collectors.toList());
	}

	/**
	 * The login name, the one loadUserByUsername looks up.
	 */
	@Override
	public String getUsername() {
		return name;
	}

	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	/**
	 * A deleted user cannot log in.
	 */
	@Override
	public boolean isEnabled() {
		return !Boolean.TRUE.equals(delete);
	}

}
