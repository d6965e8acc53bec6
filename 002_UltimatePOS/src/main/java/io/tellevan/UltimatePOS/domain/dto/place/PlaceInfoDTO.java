/*
 * Carries three UUIDs that link a place to its enterprise and to that enterprise's owner. Nothing
 * here checks that the three belong together.
 */
package io.tellevan.UltimatePOS.domain.dto.place;

import java.util.UUID;

/**
 * Ids of a place, its enterprise and the enterprise's owner.
 */
public class PlaceInfoDTO {

	private UUID uuid;
	private UUID enterpriseUuid;
	private UUID ownerUuid;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getEnterpriseUuid() {
		return enterpriseUuid;
	}

	public void setEnterpriseUuid(UUID enterpriseUuid) {
		this.enterpriseUuid = enterpriseUuid;
	}

	public UUID getOwnerUuid() {
		return ownerUuid;
	}

	public void setOwnerUuid(UUID ownerUuid) {
		this.ownerUuid = ownerUuid;
	}
}
