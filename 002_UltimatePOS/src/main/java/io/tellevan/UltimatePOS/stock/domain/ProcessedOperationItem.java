/*
 * Persists one item-level entry under a ProcessedOperation, holding its own date and a status such
 * as OUT_OF_STOCK or INCORRECT_WAREHOUSE. Unlike its parent, it implements neither Serializable
 * nor SerializedEntity.
 */
package io.tellevan.UltimatePOS.stock.domain;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "stck_processed_oper_item", indexes = {
		@Index(columnList = "operationDate"),
		@Index(columnList = "processed_operation_uuid"),
		@Index(columnList = "ProcessedOperationItemStatus") })
public class ProcessedOperationItem {

	// The identifier must be set by the caller; no generator is declared.
	@Id
	
	private UUID uuid;
	
	// Owning side of the link to the parent; ProcessedOperation holds no collection back to its
	// items.
	@ManyToOne
	private ProcessedOperation processedOperation;
	
	private LocalDateTime operationDate;
	
	// Without @Enumerated, JPA stores this by ordinal, so inserting or reordering constants in
	// ProcessedOperationItemStatus changes how saved rows read.
	private ProcessedOperationItemStatus processedOperationItemStatus;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public ProcessedOperation getProcessedOperation() {
		return processedOperation;
	}

	public void setProcessedOperation(ProcessedOperation processedOperation) {
		this.processedOperation = processedOperation;
	}

	public LocalDateTime getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(LocalDateTime operationDate) {
		this.operationDate = operationDate;
	}

	public ProcessedOperationItemStatus getProcessedOperationItemStatus() {
		return processedOperationItemStatus;
	}

	public void setProcessedOperationItemStatus(
			ProcessedOperationItemStatus processedOperationItemStatus) {
		this.processedOperationItemStatus = processedOperationItemStatus;
	}
}
