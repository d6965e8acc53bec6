package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Summary of one operation (uuid, folio and amounts) filled by criteria projections whose aliases
 * match these properties; global invoices are built from lists of it.
 */
public class OperationDTO {

	private UUID uuid;

	private String folio;

	private BigDecimal total;

	private BigDecimal subTotal;

	/**
	 * Null when the projection found no discount; readers check it before use.
	 */
	private BigDecimal discount;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public BigDecimal getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(BigDecimal subTotal) {
		this.subTotal = subTotal;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

}
