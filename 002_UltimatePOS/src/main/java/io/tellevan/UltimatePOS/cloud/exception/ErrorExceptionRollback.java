/*
 * Checked exception carrying a failure message; the credit calls throw it so the surrounding
 * transaction rolls back.
 */
package io.tellevan.UltimatePOS.cloud.exception;

public class ErrorExceptionRollback extends Exception {
    public ErrorExceptionRollback(String msg) {
        super(msg);
    }
}
