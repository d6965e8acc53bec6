/*
 * Declares Tax lookup and persistence, restating the inherited get, getAll, delete and save. It
 * adds methods that return TransferredTaxDTO lists built from a CashOut, an Operation, a
 * SearchSaleDTO or an invoice UUID.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.Tax;
import io.tellevan.UltimatePOS.domain.TaxType;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchSaleDTO;
import io.tellevan.UltimatePOS.domain.dto.TransferredTaxDTO;
import io.tellevan.UltimatePOS.domain.dto.util.TextValueDTO;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface TaxService extends MessageSupportService<Tax, String> {

  @Override
  Optional<Tax> get(String id);

  @Override
  Iterable<Tax> getAll();

  @Override
  void delete(String id);

  @Override
  Tax save(Tax objToSave);

  /**
   * Overloaded with the SearchSaleDTO variant below; the argument's static type picks which one
   * runs.
   */
  List<TransferredTaxDTO> getConceptTransferredTaxesForGlobalInvoice(CashOut cash);

  /**
   * The rate is passed as a String, not as a number.
   */
  public Tax getTaxFromRate(TaxType taxType, String rate);

  public List<TextValueDTO> findTaxForType(TaxType IVA);

  public List<TransferredTaxDTO> getConceptTransferredTaxesByOperation(Operation operation);

  public List<TransferredTaxDTO> getConceptTransferredTaxesForGlobalInvoice(SearchSaleDTO searchSaleDTO);

  public List<TransferredTaxDTO> getConceptTransferredTaxesByInvoice(UUID invoiceUuid);
}
