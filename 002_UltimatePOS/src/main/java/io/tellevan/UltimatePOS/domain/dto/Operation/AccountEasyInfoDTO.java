/*
 * Mutable bean for a short account summary, with one getter and setter per field. The table and
 * the waiter are held as display names, not as references to other records.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Short view of the account an operation belongs to: folio, opening time, table, waiter and
 * number of diners (the account's varLong1).
 */
public class AccountEasyInfoDTO {

	private UUID uuid;
	private String folio;
	/**
	 * LocalDateTime carries no time zone, so the opening time means whatever local time it was
	 * stored in.
	 */
	private LocalDateTime startDate;
	private String tableName;
	private String waiterName;
	/**
	 * Boxed Long, so null means the diner count was never set, which is different from zero.
	 */
	private Long numberDiner;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getWaiterName() {
		return waiterName;
	}

	public void setWaiterName(String waiterName) {
		this.waiterName = waiterName;
	}

	public Long getNumberDiner() {
		return numberDiner;
	}

	public void setNumberDiner(Long numberDiner) {
		this.numberDiner = numberDiner;
	}
}
