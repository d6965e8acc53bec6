/*
 * Pairs each response outcome with a numeric code: 200, 400 and 404.
 */
package io.tellevan.UltimatePOS.controller;

public enum WrapperResponseStatus {
	OK(200),
	ERROR(400),
	NOT_FOUND(404);
	
	private final int wrapperStatusCode;
	
	WrapperResponseStatus(int wrapperStatusCode)
	{
		this.wrapperStatusCode = wrapperStatusCode;
	}
}
