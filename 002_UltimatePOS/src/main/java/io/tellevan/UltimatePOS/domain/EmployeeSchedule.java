/*
 * Maps one working window of a user on a given weekday, from a start time to an end time, to the
 * cmd_waiter_schedule table. The day, both times and the user column are each indexed, so
 * schedules can be searched by any of them. The UUID key has no generator and must be set by the
 * caller, and nothing here checks that fromHour comes before untilHour.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table (
		name = "cmd_waiter_schedule",
		indexes = {
				@Index (
						columnList = "dayOfWeek"
				),
				@Index (
						columnList = "fromHour"
				),
				@Index (
						columnList = "untilHour"
				),
				@Index (
						columnList = "user_uuid"
				)
		}
)
@EntityListeners (
		AuditableListener.class
)
public class EmployeeSchedule implements SerializedEntity, Serializable {

	@Id
	private UUID uuid;

	// Stored by name, for example MONDAY, so the column stays readable and does not depend on the
	// enum's order.
	@Enumerated (
			EnumType.STRING
	)
	private DayOfWeek dayOfWeek;
	// Times of day with no date or zone attached.
	private LocalTime fromHour;
	private LocalTime untilHour;

	// Many-to-one defaults to eager fetching in JPA; Jackson hides it, so schedule JSON never
	// carries the user.
	@ManyToOne
	@JsonIgnore
	private User user;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public DayOfWeek getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(DayOfWeek dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public LocalTime getFromHour() {
		return fromHour;
	}

	public void setFromHour(LocalTime fromHour) {
		this.fromHour = fromHour;
	}

	public LocalTime getUntilHour() {
		return untilHour;
	}

	public void setUntilHour(LocalTime untilHour) {
		this.untilHour = untilHour;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
