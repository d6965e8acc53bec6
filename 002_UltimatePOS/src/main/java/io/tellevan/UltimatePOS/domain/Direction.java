package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An address row of a third party. The address fields come from the embeddable
 * user.domain.Direction; this entity adds the id and the owning third party, whose
 * directions collection writes the same third_partie_uuid column.
 */
@Entity
@Table(name = "pos_direction")
public class Direction extends io.tellevan.UltimatePOS.user.domain.Direction {

	private static final long serialVersionUID = 1L;

	// No generator is declared, so the uuid is set before persisting (ThirdPartie.addDirection).
	@Id
	private UUID uuid;

	// Back-link kept out of JSON, as on Contact.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "third_partie_uuid")
	@JsonIgnore
	private ThirdPartie thirdPartie;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public void setThirdPartie(ThirdPartie thirdPartie) {
		this.thirdPartie = thirdPartie;
	}

}
