/*
 * Links a Presentation to a Modifier with per-link minimum and maximum, an included-in-price
 * amount, a forced-capture flag and a sequence number, stored in tbl_pos_presentation_modifiers
 * with indexes on both join columns. Presentation.addPresentationModifier sets the presentation
 * and fills a missing UUID. The static comparator orders links by sequenceNumber.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tbl_pos_presentation_modifiers", indexes = {
		@Index(columnList = "pos_presentation_uuid_presentation"),
		@Index(columnList = "modifiers_uuid_modifier")
})
public class PresentationModifier implements Serializable {

	@Id
	@Column(name = "pos_presentation_modifiers_uuid_uuid")
	private UUID uuid;
	
	@Column(name = "pos_presentation_modifiers_numeric_minimum", precision = 16, scale = 6)
    private BigDecimal minimum;
    
    @Column(name = "pos_presentation_modifiers_numeric_maximum", precision = 16, scale = 6)
    private BigDecimal maximum;
    
    @Column(name = "pos_presentation_modifiers_num_included_in_price")
    private BigDecimal includedInPrice;

	// Loaded lazily, and JSON output skips its measure unit and kit components; the modifier below
	// is fetched eagerly instead.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_presentation_uuid_presentation")
	@JsonIgnoreProperties(value={"measureUnit", "kitComponents"}, allowSetters = true)
	private Presentation presentation;
	
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "modifiers_uuid_modifier")
	@JsonIgnoreProperties(value={"owner"},allowSetters = true)
	private Modifier modifier;

	@Column(name = "pos_presentation_modifier_is_force_capture")
	private Boolean isForceCapture;
	
	@Column(name = "pos_presentation_modifier_num_sequence_number")
	private BigDecimal sequenceNumber;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public BigDecimal getIncludedInPrice() {
		return includedInPrice;
	}

	public void setIncludedInPrice(BigDecimal includedInPrice) {
		this.includedInPrice = includedInPrice;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}

	public Modifier getModifier() {
		return modifier;
	}

	public void setModifier(Modifier modifier) {
		this.modifier = modifier;
	}

	public Boolean getIsForceCapture() {
		return isForceCapture;
	}

	public void setIsForceCapture(Boolean isForceCapture) {
		this.isForceCapture = isForceCapture;
	}

	public BigDecimal getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(BigDecimal sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	// Compares only the integer part of each sequenceNumber, so both must be non-null. For
	// example, 3 against 5 gives -2 and 3 sorts first, while 2.7 and 2.1 both truncate to 2 and
	// compare as equal.
	public static Comparator<PresentationModifier> sortBySequence = new Comparator<PresentationModifier>() {
		
		@Override
		public int compare(PresentationModifier obj1, PresentationModifier obj2) {
			
			return obj1.sequenceNumber.toBigInteger().intValue() - obj2.sequenceNumber.toBigInteger().intValue();
		}
	};
}
