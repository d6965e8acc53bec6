/*
 * Stores a directed link from one Operation to another as a JPA entity, keyed by both operations'
 * uuids. The constructor builds the composite key from the two uuids and marks the link valid,
 * while equals and hashCode compare only the two operations.
 */
package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.domain.compositeKeys.OperationReferencesId;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

@Entity
@Table(name = "pos_operation_references_to", indexes = {
		  @Index(columnList = "references_from_uuid"),
		  @Index(columnList = "references_to_uuid") })
public class OperationReferences {
		
	// @MapsId fills fromId and toId in this key from the two associations, so the key and the
	// links stay in step.
	@EmbeddedId
    private OperationReferencesId id;

    @ManyToOne(fetch = FetchType.LAZY)
    @MapsId("fromId")
    private Operation referencesFrom;

    @ManyToOne(fetch = FetchType.LAZY)
    @MapsId("toId")
    private Operation referencesTo;

    @Column(name = "pos_operation_references_is_valid")
    private Boolean isValid;

	public OperationReferences() { }
	
	// Both operations must be non-null and already carry uuids, because the key is built from them
	// at once; a new link always starts as valid.
	public OperationReferences(Operation referencesFrom, Operation referencesTo) {
		this.referencesFrom = referencesFrom;
		this.referencesTo = referencesTo;
		this.isValid = true;
		this.id = new OperationReferencesId(referencesFrom.getUuid(), referencesTo.getUuid());
	}

	public Operation getReferencesFrom() {
		return referencesFrom;
	}

	public void setReferencesFrom(Operation referencesFrom) {
		this.referencesFrom = referencesFrom;
	}

	public Operation getReferencesTo() {
		return referencesTo;
	}

	public void setReferencesTo(Operation referencesTo) {
		this.referencesTo = referencesTo;
	}

	public Boolean getIsValid() {
		return isValid;
	}

	public void setIsValid(Boolean isValid) {
		this.isValid = isValid;
	}

	// Based on the two operations, never on isValid, so a link that has been marked invalid still
	// equals a valid link between the same pair.
	@Override
	public int hashCode() {
		return Objects.hash(referencesFrom, referencesTo);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OperationReferences other = (OperationReferences) obj;
		return Objects.equals(referencesFrom, other.referencesFrom)
				&& Objects.equals(referencesTo, other.referencesTo);
	}
	
	

}
