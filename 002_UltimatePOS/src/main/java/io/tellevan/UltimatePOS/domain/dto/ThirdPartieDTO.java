/*
 * Mutable bean for a third party's identity, tax data, flags and type, each with a plain getter
 * and setter and no checks. Every field is an object type, so a property that was never set reads
 * as null. This includes the two Boolean flags, which therefore have three states rather than two.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.InvoiceUse;
import io.tellevan.UltimatePOS.domain.ProviderType;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Flat view of a third party (provider or commission agent). Each query projects only some of
 * these properties; the others stay null.
 */
public class ThirdPartieDTO {

	private UUID uuid;

	private String name;

	private String clave;

	/**
	 * The rfc is plain text with no format or length check.
	 */
	private String rfc;

	/**
	 * breakdownIepss and delete are boxed Booleans, so a caller that unboxes them gets a
	 * NullPointerException when they were never set.
	 */
	private Boolean breakdownIepss;

	private Boolean delete;

	/**
	 * invoiceUse and providerType are enums, so they can hold only their declared constants, or
	 * null.
	 */
	private InvoiceUse invoiceUse;

	private ProviderType providerType;

	/**
	 * Only filled for commission agents.
	 */
	private BigDecimal comissionPercentage;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public String getRfc() {
		return rfc;
	}

	public void setRfc(String rfc) {
		this.rfc = rfc;
	}

	public Boolean getBreakdownIepss() {
		return breakdownIepss;
	}

	public void setBreakdownIepss(Boolean breakdownIepss) {
		this.breakdownIepss = breakdownIepss;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	public InvoiceUse getInvoiceUse() {
		return invoiceUse;
	}

	public void setInvoiceUse(InvoiceUse invoiceUse) {
		this.invoiceUse = invoiceUse;
	}

	public ProviderType getProviderType() {
		return providerType;
	}

	public void setProviderType(ProviderType providerType) {
		this.providerType = providerType;
	}

	public BigDecimal getComissionPercentage() {
		return comissionPercentage;
	}

	public void setComissionPercentage(BigDecimal comissionPercentage) {
		this.comissionPercentage = comissionPercentage;
	}

}
