/*
 * JPA entity that links one user to one role with four access flags. User.roles is its inverse
 * side (mappedBy "user"), so an assignment is stored by setting user here and saving this row.
 * Adding it to User's set alone writes nothing.
 */
package io.tellevan.UltimatePOS.user.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A role granted to a user or a group, with one flag per kind of access (see UserPermission).
 */
@Entity
@Table(name = "usr_assigned_role")
public class AssignedRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generator is declared, so the uuid is set before persisting.
	 */
	@Id
	private UUID uuid;

	// Back-link of User.roles, kept out of JSON.
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnore
	private User user;

	/**
	 * Must be set on every assignment, because User.getAuthorities calls getRole().getName() on
	 * each one.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Role role;

	/**
	 * These are boxed Booleans, so a flag that was never set stays null, and unboxing it throws.
	 */
	private Boolean createPermission;

	private Boolean readPermission;

	private Boolean updatePermission;

	private Boolean deletePermission;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public Boolean getCreatePermission() {
		return createPermission;
	}

	public void setCreatePermission(Boolean createPermission) {
		this.createPermission = createPermission;
	}

	public Boolean getReadPermission() {
		return readPermission;
	}

	public void setReadPermission(Boolean readPermission) {
		this.readPermission = readPermission;
	}

	public Boolean getUpdatePermission() {
		return updatePermission;
	}

	public void setUpdatePermission(Boolean updatePermission) {
		this.updatePermission = updatePermission;
	}

	public Boolean getDeletePermission() {
		return deletePermission;
	}

	public void setDeletePermission(Boolean deletePermission) {
		this.deletePermission = deletePermission;
	}

}
