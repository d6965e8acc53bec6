/*
 * Applies inventory changes described by backend messages through a BatchService. That service is
 * not injected here, so setStockService must be called first. A bag is walked message by message
 * in list order, and each message is routed by its MessageAction. A sale touches stock only while
 * banDiscount is true. Cancelled sales and cancelled credits both go to cancelOperation.
 */
package io.tellevan.UltimatePOS.integration;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NotEnoughStockException;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.stock.service.BatchService;

public class InventoryMessageService {

    private BatchService stockService;

    protected Boolean banDiscount;

    public void setStockService(BatchService stockService) {
        this.stockService = stockService;
    }

    /**
     * Updates inventory according to the configuration of this installation
     * @param messageBag
     */
    public void updateInventory(MessageBag messageBag) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse {

        // A null bag is ignored. A NonExistingWarehouse from any message ends the loop, and
        // messages before it stay applied.
        if(messageBag != null) {
            for(BackendMessage message : messageBag.getMessages()) {
                updateInventory(message);
            }
        }
    }

    /**
     * updates the inventory with information about the operation on the message
     * @param message
     * @throws NotEnoughStockException
     * @throws OperationAlreadyProcessedException
     * @throws NonExistingWarehouse
     */
    public void updateInventory(BackendMessage message)
            throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse {

        if(message.getMessageAction() == MessageAction.MAKE_SALE) {

            if(banDiscount) {

                try {
                    // Adjustment batches are guaranteed before the operation is processed. An
                    // OperationAlreadyProcessedException or NotEnoughStockException from either
                    // call is printed and swallowed, so processing of the bag continues.
                    stockService.garantAdjustmentBatchesForOperation(message);
                    stockService.processOperation(message);
                } catch (OperationAlreadyProcessedException oape) {
                    oape.printStackTrace();
                } catch (NotEnoughStockException oape) {
                    oape.printStackTrace();
                }

            }

        } else if (message.getMessageAction() == MessageAction.CANCEL_SALE) {
            // Cancelled sales and cancelled credits are handled the same way, and can throw any of
            // the declared exceptions back to the caller.
            stockService.cancelOperation(message);

        } else if (message.getMessageAction() == MessageAction.CANCEL_CREDIT) {
            stockService.cancelOperation(message);

        } else if (message.getMessageAction() == MessageAction.RETURN_ITEM) {
            if(banDiscount) {
            }
        } else if (message.getMessageAction() == MessageAction.WASTED_ITEM) {
            if(banDiscount) {
            }
        } else if (message.getMessageAction() == MessageAction.UPDATE_WASTE_INVENTORY ||
                message.getMessageAction() == MessageAction.RECEIVE_ORDER) {
        }

    }

}
