/*
 * Checked exception with no state of its own; its constructors only pass an optional message and
 * cause to Exception.
 */
package io.tellevan.UltimatePOS.stock.domain.exceptions;

public class NonExistingWarehouse extends Exception {

  public NonExistingWarehouse() {
    super();
  }
  
  public NonExistingWarehouse(String message) {
    super(message);
  }

  public NonExistingWarehouse(String message, Throwable cause) {
    super(message, cause);
  }
  
}
