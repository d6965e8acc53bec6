/*
 * Describes one payment entry tied to a credit through uuidCredit: an amount, a reference, a
 * fiscal folio, a payment method id, a charge type, a partiality, an operation date and a parent
 * flag that starts FALSE. Its only computed method compares the amount, rounded to two decimals,
 * against a given value.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

public class PaymentCreditDTO {
	private String uuidCredit;
	private BigDecimal amount;
	private String reference;
	private String fiscalFolio;
	private String paymentMethodUuid;
	private String chargeType;
	private Boolean parent = Boolean.FALSE;
	private BigDecimal partiality;
	private LocalDateTime operationDate;

	public LocalDateTime getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(LocalDateTime operationDate) {
		this.operationDate = operationDate;
	}

	public BigDecimal getPartiality() {
		return partiality;
	}

	public void setPartiality(BigDecimal partiality) {
		this.partiality = partiality;
	}

	public String getUuidCredit() {
		return uuidCredit;
	}

	public void setUuidCredit(String uuidCredit) {
		this.uuidCredit = uuidCredit;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getFiscalFolio() {
		return fiscalFolio;
	}

	public void setFiscalFolio(String fiscalFolio) {
		this.fiscalFolio = fiscalFolio;
	}

	public String getPaymentMethodUuid() {
		return paymentMethodUuid;
	}

	public void setPaymentMethodUuid(String paymentMethodUuid) {
		this.paymentMethodUuid = paymentMethodUuid;
	}

	public String getChargeType() {
		return chargeType;
	}

	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}

	public Boolean getParent() {
		return parent;
	}

	public void setParent(Boolean parent) {
		this.parent = parent;
	}

	/**
	 * setScale returns a rounded copy using HALF_EVEN, and compareTo ignores scale. Example:
	 * 10.005 rounds to 10.00, so against 10.00 it returns false; 10.015 rounds to 10.02, so
	 * against 10.01 it returns true. A null amount or a null value throws NullPointerException.
	 */
	public boolean isAmountGreaterThan(BigDecimal value) {
		return getAmount().setScale(2, RoundingMode.HALF_EVEN).compareTo(value) > 0;
	}

}
