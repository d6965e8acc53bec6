/*
 * An adjustment kind of batch, stored in the same single-table row layout as its parent. Its
 * dispatches always debit the full requested quantity and add it to saledItems, without comparing
 * against current stock or changing the batch status.
 */
package io.tellevan.UltimatePOS.stock.domain;

import java.math.BigDecimal;
import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class AdjustmentBatch extends Batch {

	/**
	 * The movement type is fixed to SALE here; the five-argument overload records batchMvnt
	 * instead.
	 */
	@Override
	public BatchMovementDetail dispatchItems(BigDecimal quantity, BigDecimal unitPrice, String operationUuid,
			BatchMovementType batchMvnt) {

		BatchMovementDetail saleDetail = new BatchMovementDetail() ;

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setMovementType(BatchMovementType.SALE);
		setSaledItems(getSaledItems().add(quantity));
		saleDetail.setDebit(quantity);
		getDetails().add(saleDetail);
		return saleDetail;
	}

	/**
	 * Like the parent overload, but records the given unit cost and movement type, and never caps
	 * the debit at the stock.
	 */
	@Override
	public BatchMovementDetail dispatchItems(BigDecimal quantity, BigDecimal unitPrice, BigDecimal unitCost,
			String operationUuid, BatchMovementType batchMvnt) {
		BatchMovementDetail saleDetail = new BatchMovementDetail() ;

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setUnitCost(unitCost);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setMovementType(batchMvnt);
		setSaledItems(getSaledItems().add(quantity));
		saleDetail.setDebit(quantity);
		getDetails().add(saleDetail);
		
		return saleDetail;
	}

}
