package io.tellevan.UltimatePOS.listener;

import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Who created or last updated a row, and when. Embedded in each Auditable entity, whose table then
 * holds the created_on, created_by, updated_on and updated_by columns.
 */
@Embeddable
public class Audit implements Serializable {

	private static final long serialVersionUID = 1L;

	// Named explicitly: the entities' @Index(columnList = "created_on") match this logical name.
	@Column(name = "created_on")
	private LocalDateTime createdOn;

	// Lazy, so the user is a proxy until read inside a session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "created_by")
	private User createdBy;

	@Column(name = "updated_on")
	private LocalDateTime updatedOn;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "updated_by")
	private User updatedBy;

	public LocalDateTime getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(LocalDateTime createdOn) {
		this.createdOn = createdOn;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public LocalDateTime getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(LocalDateTime updatedOn) {
		this.updatedOn = updatedOn;
	}

	public User getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(User updatedBy) {
		this.updatedBy = updatedBy;
	}

	/**
	 * The message form that BaseSerializer.getAuditObject reads back: the users as uuid strings and
	 * the times as ISO-8601 text. A missing value is put as null.
	 */
	public Map<String, Object> getMapRepresentation() {
		Map<String, Object> map = new HashMap<>();
		map.put("createdBy", createdBy != null ? createdBy.getUuid().toString() : null);
		map.put("updatedBy", updatedBy != null ? updatedBy.getUuid().toString() : null);
		map.put("createdOn", createdOn != null ? createdOn.toString() : null);
		map.put("updatedOn", updatedOn != null ? updatedOn.toString() : null);
		return map;
	}

}
