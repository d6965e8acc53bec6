package io.tellevan.UltimatePOS.stock.domain.exceptions;

/**
 * Checked exception thrown when a warehouse lacks the stock an operation asks for.
 */
public class NotEnoughStockException extends Exception {

  public NotEnoughStockException(String message) {
    super(message);
  }

}
