/*
 * Persists one average-cost snapshot per item movement: the quantity and average before it, the
 * received quantity and cost, and the resulting average. Enterprise, item, place and operation are
 * kept as plain UUID columns rather than JPA relations. The two calculation methods use only their
 * arguments and neither read nor set these fields, so the caller stores the result with
 * setCostAverage. goingTo names the single place the record is sent to.
 */
package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "pos_average_cost", indexes = { @Index(columnList = "enterprise_uuid"),
		@Index(columnList = "item_uuid")})
public class AverageCost implements Serializable, SerializedEntityDestination {
	
	@Id
	private UUID uuid;
	
	@Column(name="enterprise_uuid", length = 100)
	private UUID enterprise;
	
	@Column(name="item_uuid", length = 100)
	private UUID item;
	
	
	@Column(name="item_name", length = 100)
	private String itemName;
	
	@Column(name="previous_qty", precision = 19, scale=6)
	private BigDecimal previousQty;
	
	@Column(precision = 19, scale=6, name = "previous_average_cost")
	private BigDecimal previousAverageCost;
	
	@Column(name="received_qty", precision = 19, scale=6)
	private BigDecimal receivedQty;
	
	@Column(precision = 19, scale=6, name = "received_cost")
	private BigDecimal receivedCost;
	
	// Result of the weighted-average calculation, kept at six decimals like the inputs.
	@Column(precision = 19, scale=6, name = "average_cost")
	private BigDecimal costAverage;
	
	@Column(name = "calculated_date")
	private LocalDateTime operationDate;
	
	@Column(name="place_uuid", length = 100)
	private UUID place;
	
	// Flags the snapshot that holds the latest average for its item; nothing in this class sets or
	// clears it.
	@Column(name="is_current")
	private Boolean isCurrent;
	
	@Column(name = "operation_uuid", length = 100)
	private UUID operation;
	 
	public AverageCost() {
		super();
	}
	
	
	public AverageCost(UUID uuid) {
		super();
		this.uuid = uuid;
	}



	public UUID getOperation() {
		return operation;
	}

	public void setOperation(UUID operation) {
		this.operation = operation;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(UUID enterprise) {
		this.enterprise = enterprise;
	}

	public UUID getItem() {
		return item;
	}

	public void setItem(UUID item) {
		this.item = item;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public BigDecimal getPreviousQty() {
		return previousQty;
	}

	public void setPreviousQty(BigDecimal previousQty) {
		this.previousQty = previousQty;
	}

	public BigDecimal getPreviousAverageCost() {
		return previousAverageCost;
	}

	public void setPreviousAverageCost(BigDecimal previousAverageCost) {
		this.previousAverageCost = previousAverageCost;
	}

	public BigDecimal getReceivedQty() {
		return receivedQty;
	}

	public void setReceivedQty(BigDecimal receivedQty) {
		this.receivedQty = receivedQty;
	}

	public BigDecimal getReceivedCost() {
		return receivedCost;
	}

	public void setReceivedCost(BigDecimal receivedCost) {
		this.receivedCost = receivedCost;
	}

	public BigDecimal getCostAverage() {
		return costAverage;
	}

	public void setCostAverage(BigDecimal costAverage) {
		this.costAverage = costAverage;
	}

	public LocalDateTime getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(LocalDateTime operationDate) {
		this.operationDate = operationDate;
	}
	
	public UUID getPlace() {
		return place;
	}

	public void setPlace(UUID place) {
		this.place = place;
	}
	 

	public Boolean getIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(Boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	/**
	 * Este metodo calcula el costo promedio
	 * necesita el costo actual y el costo del nuevo producto recibido
	 * @param previousAverageCost Costo promedio actual
	 * @return el costo promedio ponderado, o cero si no es positivo
	 */
	public BigDecimal calculateAverageCost(BigDecimal previousAverageCost, BigDecimal previousQty, 
			BigDecimal receivedCost, BigDecimal receivedQty) {
		
		// Weighted average (prevAvg*prevQty + receivedCost*receivedQty) / (prevQty + receivedQty);
		// e.g. average 10 over 5 units plus 5 units at 16 gives (50 + 80) / 10 = 13.000000.
		BigDecimal prev = previousAverageCost.multiply(previousQty);
		BigDecimal rece = receivedCost.multiply(receivedQty);
		BigDecimal divi = receivedQty.add(previousQty);
		BigDecimal dvdn = prev.add(rece);
		BigDecimal rslt;
		// Scale 6 with HALF_EVEN matches the scale-6 columns; a total quantity of zero makes
		// divide throw ArithmeticException.
		rslt = dvdn.divide(divi, 6, RoundingMode.HALF_EVEN);
		// A zero or negative average comes back as BigDecimal.ZERO.
		if(rslt.compareTo(BigDecimal.ZERO)>0) {
			return rslt;
		}
		else {
			return BigDecimal.ZERO;
		}
	} 
	

	/**
	 * This method calculates the average cost on buyings edition
	 * Este metodo calcula el costo promedio para la edicion de compras
	 */
	public BigDecimal editAverageCostOnBuyings(BigDecimal actualAverageCost, BigDecimal existentQty
			, BigDecimal newCost, BigDecimal oldCost, BigDecimal receivedQty) {
		
		//(existentQty * actualAverageCost + buyPriceDifference * receivedQty) / existentQty
		BigDecimal actual = actualAverageCost.multiply(existentQty);
		// Only the price change of the edited purchase moves the average: e.g. average 12 over 10
		// units, with 5 units whose cost goes from 10 to 14, gives (120 + 4*5) / 10 = 14.000000.
		BigDecimal buyPriceDifference = newCost.subtract(oldCost);
		BigDecimal differenceMulRecQty = buyPriceDifference.multiply(receivedQty);
		BigDecimal divi = actual.add(differenceMulRecQty);
		BigDecimal rslt;
		// The divisor is the existing quantity alone, so zero existing stock makes divide throw
		// ArithmeticException; non-positive results again fall back to zero.
		rslt = divi.divide(existentQty, 6, RoundingMode.HALF_EVEN);
		if(rslt.compareTo(BigDecimal.ZERO)>0) {
			return rslt;
		}
		else {
			return BigDecimal.ZERO;
		}
	}


	@Override
	public List<Place> goingTo() {
		// Arrays.asList gives a fixed-size single-element list, so callers cannot add further
		// destinations to it.
		return Arrays.asList(new Place (this.getPlace()));
	}
	 
}
