/*
 * Groups the open command of a dining table with its waiter and its items for one response. The
 * items are OperationItem entities, not copies, and the list is null until set.
 */
package io.tellevan.UltimatePOS.domain.dto.Command;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.util.List;
import java.util.UUID;

/**
 * The open command (account) of a table: its uuid, its waiter and its items.
 */
public class CommandForDinningTableDTO {

	/**
	 * Uuid of the command itself.
	 */
	private UUID uuid;
	/**
	 * The waiter is given by uuid and by name, so the client can both match and show him.
	 */
	private UUID waiterUuid;
	private String waiterName;
	/**
	 * No default list, so readers must allow for null.
	 */
	private List<OperationItem> items;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getWaiterUuid() {
		return waiterUuid;
	}

	public void setWaiterUuid(UUID waiterUuid) {
		this.waiterUuid = waiterUuid;
	}

	public String getWaiterName() {
		return waiterName;
	}

	public void setWaiterName(String waiterName) {
		this.waiterName = waiterName;
	}

	public List<OperationItem> getItems() {
		return items;
	}

	public void setItems(List<OperationItem> items) {
		this.items = items;
	}
}
