package io.tellevan.UltimatePOS.util;

/**
 * Outcome of a validation or process step: whether it succeeded and, on failure, a message for
 * the user. A new instance is not successful until markAsSuccess is called.
 */
public class ProcessResponse {
	private boolean success;
	private String message;

	public void markAsSuccess() {
		this.success = true;
	}

	public void markAsFailed() {
		this.success = false;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
