package io.tellevan.UltimatePOS.domain.dto.Operation;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * One deposit or withdrawal of a cash-out: when it was made and its amount.
 */
public class CashOutMovementDTO {

	private LocalDateTime createdOn;
	private BigDecimal amount;

	public LocalDateTime getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(LocalDateTime createdOn) {
		this.createdOn = createdOn;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
