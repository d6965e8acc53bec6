/*
 * Declares the service for stock valuation results keyed by String, with message support and
 * pagination. It adds filtered reads per enterprise, DTOs to adjust a given valuation, an update
 * that returns an int, and an adjustment that returns a Map<String, Object>.
 */
package io.tellevan.UltimatePOS.stock.service;

import io.tellevan.UltimatePOS.domain.dto.StockValuationResultDTO;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.service.PaginableService;
import io.tellevan.UltimatePOS.stock.domain.StockValuation;
import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface StockValuationResultService extends MessageSupportService<StockValuationResult, String> , PaginableService<StockValuationResult, String> {

    List<StockValuationResult> getDataForExercise(Map<String, Object> filters, Enterprise enterprise);

    List<StockValuationResultDTO> getDataToAdjust(StockValuation stockValuation);

    /**
     * The message data arrives here as a String, while adjustStockValuation takes it as a UUID.
     */
    int updateStockValuationResult(StockValuation stockValuation, String messageData);

    Map<String, Object> adjustStockValuation(UUID messageData);

}
