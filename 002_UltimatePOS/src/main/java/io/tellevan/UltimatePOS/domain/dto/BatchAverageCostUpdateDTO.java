/*
 * Pairs a list of batch UUIDs with one average cost value, and can be serialized as a whole.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BatchAverageCostUpdateDTO implements Serializable, SerializedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list so callers can add to it without a null check; setBatches stores the
	 * caller's list reference as given, and that reference may be null.
	 */
	private List<UUID> batches = new ArrayList<>();
	private BigDecimal averageCost;

	public List<UUID> getBatches() {
		return batches;
	}

	public void setBatches(List<UUID> batches) {
		this.batches = batches;
	}

	public BigDecimal getAverageCost() {
		return averageCost;
	}

	public void setAverageCost(BigDecimal averageCost) {
		this.averageCost = averageCost;
	}

}
