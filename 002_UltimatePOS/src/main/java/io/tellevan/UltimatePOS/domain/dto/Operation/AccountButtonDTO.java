package io.tellevan.UltimatePOS.domain.dto.Operation;

import io.tellevan.UltimatePOS.domain.OperationStatus;

import java.util.UUID;

/**
 * What a table's account button shows: its uuid, status and name (the account's varCar32).
 */
public class AccountButtonDTO {

	private UUID uuid;
	private OperationStatus status;
	private String name;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
