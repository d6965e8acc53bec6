/*
 * Checked exception whose constructors forward straight to the matching Exception constructors,
 * covering a bare instance, message only, cause only, or both.
 */
package io.tellevan.UltimatePOS.stock.domain.exceptions;

public class OperationItemNotFound extends Exception {

  private static final long serialVersionUID = -5215983632548083259L;

  public OperationItemNotFound() {
  }

  /**
   * Passing false for writableStackTrace skips filling in the stack trace, and false for
   * enableSuppression makes addSuppressed ignore later suppressed exceptions.
   */
  public OperationItemNotFound(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public OperationItemNotFound(String message, Throwable cause) {
    super(message, cause);
  }

  public OperationItemNotFound(String message) {
    super(message);
  }

  public OperationItemNotFound(Throwable cause) {
    super(cause);
  }

}
