/*
 * Unchecked exception that carries an ErrorCode together with an optional message or cause, which
 * callers read back through getCode.
 */
package io.tellevan.UltimatePOS.discount.domain;

public class DiscountFilteringException extends RuntimeException {

	private static final long serialVersionUID = -3275922623246353023L;

	/**
	 * Every constructor sets this final field, and it stays null only if null is passed in.
	 */
	private final ErrorCode code;
	public DiscountFilteringException(ErrorCode code) {
		this.code=code;
	}

	public DiscountFilteringException(String message, ErrorCode code) {
		super(message);
		this.code=code;
	}

	public DiscountFilteringException(Throwable cause, ErrorCode code) {
		super(cause);
		this.code=code;
	}

	public ErrorCode getCode() {
		return code;
	}
}
