/*
 * Declares the operations for working with command orders: saving a command with its discount
 * items and product lines, adjusting inventory for discounts, removing commanded or sold products
 * toward an ItemDestiny with a note, removing a promotion, and persisting discounts. Every method
 * that may change stock declares the checked exceptions for insufficient stock, an operation
 * already processed and a missing warehouse, so callers must handle or rethrow them.
 */
package io.tellevan.UltimatePOS.credit.service;

import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NotEnoughStockException;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.util.ItemDestiny;

import java.util.List;

public interface CommandService {

    Operation saveCommand(
            Operation commandOperation,
            List<DiscountItem> discountItems,
            List<OperationItem> commandedProducts
    ) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse;

    Operation saveDiscountAdjustInventory(
            Operation command,
            List<DiscountItem> discountItems,
            List<OperationItem> newProducts
    ) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse;

    /**
     * Identifies its target by Account, whereas deleteProducSold takes an Operation.
     */
    void deleteProducCommanded(
            Account account,
            List<OperationItem> products,
            ItemDestiny itemDestiny,
            String note)
            throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse;

    /**
     * IllegalStateException is unchecked, so listing it here documents the case without forcing
     * callers to catch it.
     */
    void deleteProducSold(
            Operation commanded,
            List<OperationItem> products,
            ItemDestiny itemDestiny,
            String note)
            throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse, IllegalStateException;


    boolean deletePromotion(Operation operation, OperationItem orderItem);

    void persistDiscount(Operation cmd, List<DiscountItem> discountItems);

    Operation getOperation(Operation operation);
}
