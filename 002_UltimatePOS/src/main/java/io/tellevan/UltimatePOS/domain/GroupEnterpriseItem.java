/*
 * Links one presentation to one enterprise and records the moment from which it is available
 * there, in the pos_group_enterprise_item table. Both foreign-key columns are indexed, and the
 * UUID key has no generator, so callers must set it.
 */
package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table (
		name = "pos_group_enterprise_item",
		indexes = {
				@Index (
						columnList = "presentation_uuid"
				),
				@Index (
						columnList = "enterprise_uuid"
				)
		}
)
public class GroupEnterpriseItem implements Serializable {

	@Id
	private UUID uuid;

	// Nothing enforces uniqueness, so one presentation can appear in many rows, once for each
	// enterprise it is offered to.
	@ManyToOne
	private Presentation presentation;

	@ManyToOne(
	)
	private Enterprise enterprise;

	// A local date-time with no zone.
	private LocalDateTime availabeSince;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	public LocalDateTime getAvailabeSince() {
		return availabeSince;
	}

	public void setAvailabeSince(LocalDateTime availabeSince) {
		this.availabeSince = availabeSince;
	}

}
