/*
 * Declares the sale contract: saving, deleting and looking up Sale by String id or folio, DTO
 * listings, and cancellation checks over the more general Operation type. It combines paginated
 * access with MessageForwardingService. Its OData-driven listing can raise
 * ODataApplicationException.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.dto.Operation.SaleListDTO;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.HODataQuery;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.olingo.server.api.ODataApplicationException;

public interface SaleService extends PaginableService<Sale, String>, MessageForwardingService {

  @Override
  Sale save(Sale sale);

  @Override
  void delete(String saleUuid);

  Sale getSale(final String id);

  Sale getSaleWithDetails(final String id);

  @Override
  Iterable<Sale> getAll();

  /**
   * Both bounds are LocalDateTime values; whether each bound is inclusive is left to the
   * implementation.
   */
  Iterable<Sale> getAll(LocalDateTime range1, LocalDateTime range2);

  Sale getSaleByFolio(String folio);

  SaleListDTO getSaleDTO(UUID saleUuid);

  List<SaleListDTO> searchByFolio(Enterprise enterprise, String folio);

  Operation toCancelStatus(Operation oper);

  Map<String, Object> validateCancelSale(Operation operation);

  Map<String, Object> isCancelable(Operation operation);

  List<SaleListDTO> getAllSaleDTO();

  /**
   * The only method here that declares a checked exception, taken from the Olingo OData server
   * API.
   */
  List<SaleListDTO> getAllSaleListDTOOptions(HODataQuery hODataQuery) throws ODataApplicationException;
}
