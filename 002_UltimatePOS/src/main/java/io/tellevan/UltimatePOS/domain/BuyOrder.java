/*
 * A purchase order stored as an Operation subtype that adds a request type and a request message;
 * JSON output leaves out the validProductItems property.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.enumeration.OperationRequestType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
@JsonIgnoreProperties(value = "validProductItems")
public class BuyOrder extends Operation {
	
	/**
	 * Kept in the column named error and limited to 300 characters.
	 */
	@Column(name = "error", length = 300)
	private String requestMessage;
	
	/**
	 * Persisted by constant name, so renaming an OperationRequestType constant breaks rows already
	 * stored.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "enum_type")
	private OperationRequestType requestType;

	/**
	 * @return the requestType
	 */
	public OperationRequestType getRequestType() {
		return requestType;
	}

	/**
	 * @param requestType the requestType to set
	 */
	public void setRequestType(OperationRequestType requestType) {
		this.requestType = requestType;
	}

	/**
	 * @return the requestMessage
	 */
	public String getRequestMessage() {
		return requestMessage;
	}

	/**
	 * @param requestMessage the requestMessage to set
	 */
	public void setRequestMessage(String requestMessage) {
		this.requestMessage = requestMessage;
	}

}
