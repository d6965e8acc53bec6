/*
 * Holds one credit payment as PaymentService projects it: the payment's uuid and amount plus the
 * credit it pays, with that credit's folio, amount, partiality, paid and remaining amounts. It
 * performs no arithmetic; each value is set by the projection, so property names must keep
 * matching its aliases.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One credit sale payment of a payment together with the credit it pays, as projected by
 * PaymentService.getCreditPaymentsByPaymentUuid.
 */
public class CreditPaymentDTO {

	/**
	 * Uuid of the credit sale payment, not of the credit.
	 */
	private UUID uuid;

	/**
	 * Amount this payment applies to the credit.
	 */
	private BigDecimal amount;

	/**
	 * Uuid and folio of the credit paid.
	 */
	private UUID creditUuid;

	private String creditFolio;

	/**
	 * Full amount of the credit.
	 */
	private BigDecimal creditAmount;

	private BigDecimal partiality;

	/**
	 * Paid and remaining amounts are taken as projected; the class does not check that they add up
	 * to creditAmount.
	 */
	private BigDecimal paidAmount;

	private BigDecimal remainingAmount;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public UUID getCreditUuid() {
		return creditUuid;
	}

	public void setCreditUuid(UUID creditUuid) {
		this.creditUuid = creditUuid;
	}

	public String getCreditFolio() {
		return creditFolio;
	}

	public void setCreditFolio(String creditFolio) {
		this.creditFolio = creditFolio;
	}

	public BigDecimal getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(BigDecimal creditAmount) {
		this.creditAmount = creditAmount;
	}

	public BigDecimal getPartiality() {
		return partiality;
	}

	public void setPartiality(BigDecimal partiality) {
		this.partiality = partiality;
	}

	public BigDecimal getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(BigDecimal paidAmount) {
		this.paidAmount = paidAmount;
	}

	public BigDecimal getRemainingAmount() {
		return remainingAmount;
	}

	public void setRemainingAmount(BigDecimal remainingAmount) {
		this.remainingAmount = remainingAmount;
	}

}
