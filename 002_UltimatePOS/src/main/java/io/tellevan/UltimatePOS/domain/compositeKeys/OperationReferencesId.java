package io.tellevan.UltimatePOS.domain.compositeKeys;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Embeddable;

/**
 * Composite key of OperationReferences: the uuids of the referencing and the referenced
 * operation. OperationReferences fills both parts through MapsId.
 */
@Embeddable
public class OperationReferencesId implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID fromId;

	private UUID toId;

	public OperationReferencesId() {
	}

	public OperationReferencesId(UUID fromId, UUID toId) {
		this.fromId = fromId;
		this.toId = toId;
	}

	// Key equality rests on both uuids, as JPA requires of an embedded id.
	@Override
	public int hashCode() {
		return Objects.hash(fromId, toId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OperationReferencesId other = (OperationReferencesId) obj;
		return Objects.equals(fromId, other.fromId) && Objects.equals(toId, other.toId);
	}
}
