/*
 * Defines buy-order handling for an enterprise. It loads an order for update or for reading, and
 * creates, sends, receives and advance-pays orders. It also cancels directly or through a request
 * and its response, validates receipt, edits prices, and pages orders or orders to pay. Most
 * operations return a Map of String to Object rather than a typed result, and the interface also
 * carries the MessageForwardingService contract.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.ReceptionPriceType;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.UUID;

public interface BuyOrderService extends MessageForwardingService{
	BuyOrder getForUpdateByUuidAndEnterprise(UUID orderId, Enterprise enterprise);
	BuyOrder getForReadByUuidAndEnterprise(UUID orderId, Enterprise enterprise);
	/**
	 * Declares ErrorExceptionRollback in its throws clause, unlike advancePaidBuyOrder, which
	 * takes the same parameters without it.
	 */
	Map<String, Object> receiveBuyOrder(BuyOrder buyOrder, Enterprise enterprise, Boolean advancePaid, ReceptionPriceType priceType, OriginOperation origin) throws ErrorExceptionRollback;
	Map<String, Object> advancePaidBuyOrder(BuyOrder buyOrder, Enterprise enterprise, Boolean advancePaid, ReceptionPriceType priceType, OriginOperation origin);
	Map<String, Object> createBuyItemsOrder(BuyOrder buyOrder, Enterprise enterprise, OriginOperation origin);
	PagePos<Map<String, Object>> getBuyOrders(int page, int size, SearchMovementOperationDTO searchMovementOperationDTO, Enterprise enterprise);
	Map<String, Object> cancel(UUID orderId, Enterprise enterprise, String observation);
	Map<String, Object> cancelRequest(UUID orderId, Enterprise enterprise, String observation);
	Map<String, Object> responseCancelRequest(UUID orderId, Enterprise enterprise, boolean response);
	Map<String, Object> validateReceivedBuyOrder(BuyOrder order);
	/**
	 * The forUpdate flag is the only difference from the three-argument overload below.
	 */
	Map<String, Object> editPrices(UUID orderId, Enterprise enterprise, BuyOrder editedOrder, Boolean forUpdate);
	Map<String, Object> editPrices(UUID orderId, Enterprise enterprise, BuyOrder editedOrder);
	PagePos<Map<String, Object>> getBuyOrdersForPay(int page, int size, SearchMovementOperationDTO search, Enterprise enterprise);
	BuyOrder save(BuyOrder buyOrder);
	/**
	 * Like receiveBuyOrder, declares ErrorExceptionRollback in its throws clause.
	 */
	Map<String, Object> send(UUID orderId, Enterprise enterprise, OriginOperation origin) throws ErrorExceptionRollback;
}
