/*
 * Checked exception for failures while sending backend messages, carrying an optional detail
 * message and underlying cause.
 */
package io.tellevan.UltimatePOS.messages.exception;

public class BackendMessagingErrorException extends Exception {
    public BackendMessagingErrorException() {
        super();
    }
    public BackendMessagingErrorException(String message) {
        super(message);
    }
    public BackendMessagingErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
