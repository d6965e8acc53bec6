/*
 * Persists a record that an operation, identified by its text operationUuid, was handled, with the
 * date and a SUCCESS or INCONSISTENT status. The table indexes date, operation id and status, so a
 * query can filter on any one of them through an index.
 */
package io.tellevan.UltimatePOS.stock.domain;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "stck_processed_operation", indexes = {
		@Index(columnList = "operationDate"),
		@Index(columnList = "operationUuid"),
		@Index(columnList = "status") })
public class ProcessedOperation implements Serializable, SerializedEntity {
	
	// No generator is declared, so the uuid must be assigned before saving.
	@Id
	
	private UUID uuid;

	private String operationUuid;

	private LocalDateTime operationDate;

	// Null until set; stored by constant name rather than ordinal.
	@Enumerated(EnumType.STRING)
	private ProcessedOperationStatus status;
	
	

	public String getOperationUuid() {
		return operationUuid;
	}

	public void setOperationUuid(String operationUuid) {
		this.operationUuid = operationUuid;
	}

	public LocalDateTime getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(LocalDateTime operationDate) {
		this.operationDate = operationDate;
	}

	public ProcessedOperationStatus getStatus() {
		return status;
	}

	public void setStatus(ProcessedOperationStatus status) {
		this.status = status;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

}
