/*
 * Holds fixed texts for response messages. toString returns the text rather than the constant's
 * name.
 */
package io.tellevan.UltimatePOS.controller;

public enum WrapperResponseMessages {
	SUCCESFULL("Succesfull operation");
	
	private final String wrapperMessage;
	
	WrapperResponseMessages(String wrapperMessage)
	{
		this.wrapperMessage = wrapperMessage;
	}
	
	@Override
	public String toString()
	{
		return this.wrapperMessage;
	}

}
