/*
 * Mutable bean for one sale row: the sale's identity and status, its place and client as
 * name-and-uuid pairs, its total, and its invoice and payment data. Each field has a plain getter
 * and setter with no checks, so values arrive one property at a time and any value not yet set
 * stays null.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

import io.tellevan.UltimatePOS.domain.OperationStatus;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * One row of a sale list, filled by a Criteria projection whose aliases are these property
 * names. invoiceUuid, invoiceStatus and paymentMethods are set afterwards by the services.
 */
public class SaleListDTO {

	private UUID uuid;
	/**
	 * status and invoiceStatus share the OperationStatus type but describe different things:
	 * status belongs to the sale itself, invoiceStatus to its invoice.
	 */
	private OperationStatus status;
	private String folio;
	private LocalDateTime createdOn;
	/**
	 * The place and the client are each held twice, as a display name and as a uuid, so one row
	 * carries both the text to show and the key of the record.
	 */
	private String placeName;
	private UUID placeUuid;
	private String clientName;
	/**
	 * The client email and the client code are plain Strings with no format check.
	 */
	private String clientEmail;
	/**
	 * Tax payer code (RFC) of the sale.
	 */
	private String clientCode;
	private UUID clientUuid;
	/**
	 * BigDecimal keeps the total exact. Because equals also compares scale, use compareTo to
	 * compare totals.
	 */
	private BigDecimal total;
	/**
	 * Stays null until it is set, which is how a row without invoice data looks.
	 */
	private UUID invoiceUuid;
	private OperationStatus invoiceStatus;
	/**
	 * Names of the payment methods used, joined with commas.
	 */
	private String paymentMethods;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public LocalDateTime getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(LocalDateTime createdOn) {
		this.createdOn = createdOn;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public UUID getPlaceUuid() {
		return placeUuid;
	}

	public void setPlaceUuid(UUID placeUuid) {
		this.placeUuid = placeUuid;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientEmail() {
		return clientEmail;
	}

	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public UUID getClientUuid() {
		return clientUuid;
	}

	public void setClientUuid(UUID clientUuid) {
		this.clientUuid = clientUuid;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public UUID getInvoiceUuid() {
		return invoiceUuid;
	}

	public void setInvoiceUuid(UUID invoiceUuid) {
		this.invoiceUuid = invoiceUuid;
	}

	public OperationStatus getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(OperationStatus invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public String getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(String paymentMethods) {
		this.paymentMethods = paymentMethods;
	}
}
