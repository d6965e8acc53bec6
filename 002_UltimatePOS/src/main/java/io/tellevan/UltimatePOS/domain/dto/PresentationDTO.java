/*
 * Flat view of a product presentation: its uuid, clave, price and description, plus the uuid of
 * its item and the uuid and name of a provider. Accessors follow the all-lowercase field names,
 * for example getPresentationclave rather than getPresentationClave, which matters to anything
 * that maps by property name.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;

public class PresentationDTO {
	private String presentationuuid;
	private String presentationclave;
	private BigDecimal presentationprice;
	private String description;
	private String itemuuid;
	private String provideruuid;
	private String providername;

	public PresentationDTO() {
	}

	/**
	 * Takes the seven values in field order; six of them are Strings, so swapping two still
	 * compiles, and call sites must keep this order. Example: new PresentationDTO("u1", "C1", new
	 * BigDecimal("9.50"), "desc", "i1", "p1", "Prov") sets presentationclave to "C1" and
	 * presentationprice to 9.50.
	 */
	public PresentationDTO(String presentationuuid, String presentationclave, BigDecimal presentationprice,
			String description, String itemuuid, String provideruuid, String providername) {
		super();
		this.presentationuuid = presentationuuid;
		this.presentationclave = presentationclave;
		this.presentationprice = presentationprice;
		this.description = description;
		this.itemuuid = itemuuid;
		this.provideruuid = provideruuid;
		this.providername = providername;
	}

	public String getPresentationuuid() {
		return presentationuuid;
	}

	public void setPresentationuuid(String presentationuuid) {
		this.presentationuuid = presentationuuid;
	}

	public String getPresentationclave() {
		return presentationclave;
	}

	public void setPresentationclave(String presentationclave) {
		this.presentationclave = presentationclave;
	}

	public BigDecimal getPresentationprice() {
		return presentationprice;
	}

	public void setPresentationprice(BigDecimal presentationprice) {
		this.presentationprice = presentationprice;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getItemuuid() {
		return itemuuid;
	}

	public void setItemuuid(String itemuuid) {
		this.itemuuid = itemuuid;
	}

	public String getProvideruuid() {
		return provideruuid;
	}

	public void setProvideruuid(String provideruuid) {
		this.provideruuid = provideruuid;
	}

	public String getProvidername() {
		return providername;
	}

	public void setProvidername(String providername) {
		this.providername = providername;
	}

}
