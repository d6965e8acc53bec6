/*
 * Records a booking of one dining table: the expected arrival date and time, a time limit, a name
 * and the owning user. The UUID key has no generator and must be set by the caller. The owner and
 * table foreign-key columns are indexed, so reservations can be found by either. AuditableListener
 * fills the embedded audit data through the Auditable accessors.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table (
		name = "cmd_dinning_table_reservation",
		indexes = {
				@Index (
						columnList = "owner_uuid"
				),
				@Index (
						columnList = "dinning_table_uuid"
				)
		}
)
@EntityListeners (
		AuditableListener.class
)
public class DinningTableReservation implements Auditable, Serializable, SerializedEntity {

	private static final long serialVersionUID = -5483282334928553045L;

	@Id
	private UUID uuid;

	// Fetched lazily and, unlike the owner, not filtered for JSON, so serializing a reservation
	// also walks into the table it points to.
	@ManyToOne (
			fetch = FetchType.LAZY
	)	
	private DinningTable dinningTable;

	// Date and time are kept in separate columns with no time zone attached.
	private LocalDate arrivalDate;
	private LocalTime arrivalTime;
	// Boxed, so it may be null when no limit is set; this class gives no unit for it.
	private Integer timeLimit;

	private String reseirvoirName;

	// Lazy like the table link; on output Jackson drops the user's credential, role and account
	// fields, while incoming JSON may still set them.
	@ManyToOne (
			fetch = FetchType.LAZY
	)
	@JsonIgnoreProperties (
			value = { "password", "owner", "type", "roles", "enterprises", "places", "pin", "enabled", "username",
					"authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired" },
			allowSetters = true
	)
	private User owner;

	// Audit columns are stored inline in the reservation row.
	@Embedded
	private Audit audit;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public DinningTable getDinningTable() {
		return dinningTable;
	}

	public void setDinningTable(DinningTable dinningTable) {
		this.dinningTable = dinningTable;
	}

	public LocalDate getArrivalDate() {
		return arrivalDate;
	}

	public void setArrivalDate(LocalDate arrivalDate) {
		this.arrivalDate = arrivalDate;
	}

	public LocalTime getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(LocalTime arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public Integer getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(Integer timeLimit) {
		this.timeLimit = timeLimit;
	}

	public String getReseirvoirName() {
		return reseirvoirName;
	}

	public void setReseirvoirName(String reseirvoirName) {
		this.reseirvoirName = reseirvoirName;
	}

}
