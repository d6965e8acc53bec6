/*
 * Declares paginated access to TransferOrder records, plus one lookup by folio and
 * OperationStatus.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.TransferOrder;

public interface PurchaseOrderService extends PaginableService<TransferOrder, String> {
  
  public TransferOrder getByFolio(String folio , OperationStatus operationStatus);

}
