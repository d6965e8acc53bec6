package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;

/**
 * Presentation data of a kit: its clave, measure unit id and unit price.
 */
public class KitPresentationDTO {

	private String clave;

	/**
	 * UUID string of the measure unit.
	 */
	private String measureUnit;

	private BigDecimal unitPrice;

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

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

}
