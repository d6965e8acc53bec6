/*
 * Checked exception with no fields of its own; each constructor forwards an optional message and
 * cause to Exception, so callers must catch or declare it.
 */
package io.tellevan.UltimatePOS.stock.domain.exceptions;

public class OperationAlreadyProcessedException extends Exception {

  public OperationAlreadyProcessedException() {
    super();
  }
  
  public OperationAlreadyProcessedException(String message) {
    super(message);
  }

  public OperationAlreadyProcessedException(String message, Throwable cause) {
    super(message, cause);
  }
}
