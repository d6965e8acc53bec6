/*
 * Holds one row of an operation's change history as a JPA entity plus getters and setters, with no
 * logic of its own. Each row copies the user name, time, the four money totals and two statuses of
 * the linked operation at the moment of the change, so later edits to the operation leave earlier
 * rows as they were. The operation link is lazy and indexed, which lets the history of one
 * operation be read by that join column.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One entry of an operation's history: who changed it, when, and the totals and status it had
 * then. Operation.addLog sets the back-reference.
 */
@Entity
@Table(name = "pos_operation_changelog", indexes = { @Index(columnList = "pos_operation_uuid_operation") })
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OperationChangelog implements Serializable {

	// No generation strategy is declared, so the uuid must be set before the row is persisted.
	@Id
	@Column(name = "operation_changelog_uuid_uuid")
	private UUID uuid;

	// Stored as plain text, not as a link to a user row, so the entry keeps the name as it was
	// written.
	@Column(name = "operation_changelog_str_user_name")
	private String userName;

	// A LocalDateTime carries no zone or offset, so the stored value is read back exactly as it
	// was set.
	@Column(name = "operation_changelog_tmt_date")
	private LocalDateTime date;

	// Precision 19 with scale 6 leaves 13 digits before the point and 6 after, e.g.
	// 1234567890123.123456; the subtotal and both tax totals below use the same limits.
	@Column(name = "operation_changelog_numeric_total", precision = 19, scale = 6)
	private BigDecimal total;

	@Column(name = "operation_changelog_numeric_subtotal", precision = 19, scale = 6)
	private BigDecimal subtotal;

	@Column(name = "operation_changelog_numeric_total_iva", precision = 19, scale = 6)
	private BigDecimal totalIva;

	@Column(name = "operation_changelog_numeric_total_ieps", precision = 19, scale = 6)
	private BigDecimal totalIeps;

	// Stored by constant name in at most 30 characters, so renaming a constant leaves older rows
	// unreadable as that constant.
	@Enumerated(EnumType.STRING)
	@Column(name = "operation_changelog_enum_status", length = 30)
	private OperationStatus status;

	// Uses the same enum type as status, so the two columns share the same set of names.
	@Enumerated(EnumType.STRING)
	@Column(name = "operation_changelog_enum_movement_status", length = 30)
	private OperationStatus movementStatus;

	// Name of the table the change was made on.
	@Column(name = "operation_changelog_str_table_name")
	private String tableName;

	// Lazy, so the operation is loaded only when accessed; the class-level JsonIgnoreProperties
	// drops Hibernate's proxy fields when such a proxy is serialized.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_operation_uuid_operation")
	private Operation operation;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public LocalDateTime getDate() {
		return date;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public BigDecimal getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public BigDecimal getTotalIva() {
		return totalIva;
	}

	public void setTotalIva(BigDecimal totalIva) {
		this.totalIva = totalIva;
	}

	public BigDecimal getTotalIeps() {
		return totalIeps;
	}

	public void setTotalIeps(BigDecimal totalIeps) {
		this.totalIeps = totalIeps;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OperationStatus getMovementStatus() {
		return movementStatus;
	}

	public void setMovementStatus(OperationStatus movementStatus) {
		this.movementStatus = movementStatus;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}
}
