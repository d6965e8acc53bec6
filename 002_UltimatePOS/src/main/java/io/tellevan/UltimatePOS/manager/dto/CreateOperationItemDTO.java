/*
 * Carries the inputs for creating one operation item: which presentation, how much, how it is
 * sold, who ordered it, and its command, meal time and sequence.
 */
package io.tellevan.UltimatePOS.manager.dto;

import io.tellevan.UltimatePOS.domain.MealTimes;
import io.tellevan.UltimatePOS.domain.WaySaleItem;

import java.math.BigDecimal;
import java.util.UUID;

public class CreateOperationItemDTO {

	/**
	 * OperationItemManagerImpl uses this as a Presentation UUID when it looks up the price and
	 * description.
	 */
	private UUID item;
	/**
	 * Copied into both quantity and realQuantity of the new item.
	 */
	private BigDecimal quantity;
	private WaySaleItem waySale;
	private String waiterName;
	/**
	 * Stored on the item as its related waiter, while waiterName is stored separately.
	 */
	private String waiter;
	private String command;
	private MealTimes mealTime;
	/**
	 * Because this is a primitive, it defaults to 0 when it is never set.
	 */
	private int sequense;

	
	
	public UUID getItem() {
		return item;
	}

	public void setItem(UUID item) {
		this.item = item;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public WaySaleItem getWaySale() {
		return waySale;
	}

	public void setWaySale(WaySaleItem waySale) {
		this.waySale = waySale;
	}

	public String getWaiterName() {
		return waiterName;
	}

	public void setWaiterName(String waiterName) {
		this.waiterName = waiterName;
	}

	public String getWaiter() {
		return waiter;
	}

	public void setWaiter(String waiter) {
		this.waiter = waiter;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public MealTimes getMealTime() {
		return mealTime;
	}

	public void setMealTime(MealTimes mealTime) {
		this.mealTime = mealTime;
	}

	public int getSequense() {
		return sequense;
	}

	public void setSequense(int sequense) {
		this.sequense = sequense;
	}

}
