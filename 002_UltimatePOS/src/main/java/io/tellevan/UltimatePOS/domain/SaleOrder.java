package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.domain.enumeration.OperationRequestType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Sale side of a buy order between enterprises; its parent operation is the buy order. The request
 * fields use the same columns as BuyOrder's.
 */
@Entity
public class SaleOrder extends Operation {

	/**
	 * The request message is stored in the column named error, up to 300 characters.
	 */
	@Column(name = "error", length = 300)
	private String requestMessage;

	/**
	 * Stored by enum name in enum_type.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "enum_type")
	private OperationRequestType requestType;

	public String getRequestMessage() {
		return requestMessage;
	}

	public void setRequestMessage(String requestMessage) {
		this.requestMessage = requestMessage;
	}

	public OperationRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(OperationRequestType requestType) {
		this.requestType = requestType;
	}
}
