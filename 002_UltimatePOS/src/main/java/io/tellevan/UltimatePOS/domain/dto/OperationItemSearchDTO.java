package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One presentation of an operation with its summed quantity, as projected by the transfer item
 * queries. availability and received are not projected: callers fill them afterwards.
 */
public class OperationItemSearchDTO {

	private UUID presentationUuid;

	private String clave;

	/**
	 * Name of the presentation's measure unit; null when it has none.
	 */
	private String measureUnit;

	/**
	 * Sum of the quantity of every line of the presentation.
	 */
	private BigDecimal quantity;

	private String description;

	private BigDecimal availability;

	private BigDecimal received;

	public UUID getPresentationUuid() {
		return presentationUuid;
	}

	public void setPresentationUuid(UUID presentationUuid) {
		this.presentationUuid = presentationUuid;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getAvailability() {
		return availability;
	}

	public void setAvailability(BigDecimal availability) {
		this.availability = availability;
	}

	public BigDecimal getReceived() {
		return received;
	}

	public void setReceived(BigDecimal received) {
		this.received = received;
	}

}
