package io.tellevan.UltimatePOS.user.domain;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A privilege that can be assigned to users: matched by name (e.g. "TransferOrder.Send") or by the
 * endpoint it guards. Roles with a route are the ones listed in the user's menu.
 */
@Entity
@Table(name = "usr_role")
public class Role implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private UUID uuid;

	private String name;

	private String endpoint;

	private String route;

	public Role() {
	}

	/**
	 * Sets only the id; BaseSerializer.softHydrateObject builds references this way.
	 */
	public Role(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

}
