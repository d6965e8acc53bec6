package io.tellevan.UltimatePOS.user.domain.dto;

import java.util.Objects;
import java.util.UUID;

/**
 * One role assignment of a user: the role, the user, the user's group if any, and the four
 * access flags.
 */
public class PrivilegeDTO {

	private UUID privilegeUUID;

	private String privilegeName;

	private String route;

	private UUID userUUID;

	private String userName;

	private UUID groupUUID;

	private String groupName;

	private Boolean create;

	private Boolean read;

	private Boolean update;

	private Boolean delete;

	public UUID getPrivilegeUUID() {
		return privilegeUUID;
	}

	public void setPrivilegeUUID(UUID privilegeUUID) {
		this.privilegeUUID = privilegeUUID;
	}

	public String getPrivilegeName() {
		return privilegeName;
	}

	public void setPrivilegeName(String privilegeName) {
		this.privilegeName = privilegeName;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public UUID getUserUUID() {
		return userUUID;
	}

	public void setUserUUID(UUID userUUID) {
		this.userUUID = userUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public UUID getGroupUUID() {
		return groupUUID;
	}

	public void setGroupUUID(UUID groupUUID) {
		this.groupUUID = groupUUID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Boolean getCreate() {
		return create;
	}

	public void setCreate(Boolean create) {
		this.create = create;
	}

	public Boolean getRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public Boolean getUpdate() {
		return update;
	}

	public void setUpdate(Boolean update) {
		this.update = update;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	/**
	 * Two rows are the same privilege when they name the same role, whoever holds it, so a user's
	 * own row can replace its group's (MyUserDetailsService.getUserPrivilegesDTO).
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof PrivilegeDTO && Objects.equals(privilegeUUID, ((PrivilegeDTO) obj).privilegeUUID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(privilegeUUID);
	}

}
