/*
 * Declares the service for stock valuations keyed by String, with message support and pagination.
 * It adds generation from a temporary valuation, which declares ErrorExceptionRollback, and two
 * lookups that pair a warehouse with a date.
 */
package io.tellevan.UltimatePOS.stock.service;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.service.PaginableService;
import io.tellevan.UltimatePOS.stock.domain.StockValuation;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;

import java.time.LocalDateTime;

public interface StockValuationService extends MessageSupportService<StockValuation, String> , PaginableService<StockValuation, String> {

    StockValuation generateStockValuation(StockValuation tempStockValuation) throws ErrorExceptionRollback;

    StockValuation getLastStockValuation(Warehouse warehouse, LocalDateTime date);

    StockValuation getStockValuationAfter(Warehouse warehouse, LocalDateTime compareDate);

}
