/*
 * Describes one returned item: the operation and operation item it comes from, the item, a
 * description, an amount, an ItemDestiny, a place and an opItem value, with every identifier held
 * as a string.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.util.ItemDestiny;

import java.math.BigDecimal;

public class ReturnDTO {
	/**
	 * Fields have package access, so other classes in this package can read and write them
	 * directly without going through the setters.
	 */
	String operation;
	String operationItem;
	String item;
	String description;
	BigDecimal amount;
	ItemDestiny destiny;
	String place;
	String opItem;

	public ReturnDTO() {
	}

	/**
	 * Sets six fields; item comes last in the argument list although it is declared third, and
	 * place and opItem stay null until their setters run.
	 */
	public ReturnDTO(String operation, String operationItem, String description, BigDecimal amount,
			ItemDestiny detiny, String item) {
		super();
		this.operation = operation;
		this.operationItem = operationItem;
		this.description = description;
		this.amount = amount;
		this.destiny = detiny;
		this.item = item;
	}

	public String getOpItem() {
		return opItem;
	}

	public void setOpItem(String opItem) {
		this.opItem = opItem;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperationItem() {
		return operationItem;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public void setOperationItem(String operationItem) {
		this.operationItem = operationItem;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public ItemDestiny getDestiny() {
		return destiny;
	}

	public void setDestiny(ItemDestiny destiny) {
		this.destiny = destiny;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

}
