package io.tellevan.UltimatePOS.domain.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Request data of a client payment. With uuidPayment set it names an existing payment; otherwise
 * the other fields describe the payment to create.
 */
public class PaymentDTO {

	private String uuidPayment;

	private BigDecimal amount;

	private LocalDateTime operationDate;

	/**
	 * UUID string; it is parsed with UUID.fromString, so it must not be null for a new payment.
	 */
	private String paymentMethodUuid;

	private String reference;

	public String getUuidPayment() {
		return uuidPayment;
	}

	public void setUuidPayment(String uuidPayment) {
		this.uuidPayment = uuidPayment;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public LocalDateTime getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(LocalDateTime operationDate) {
		this.operationDate = operationDate;
	}

	public String getPaymentMethodUuid() {
		return paymentMethodUuid;
	}

	public void setPaymentMethodUuid(String paymentMethodUuid) {
		this.paymentMethodUuid = paymentMethodUuid;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

}
