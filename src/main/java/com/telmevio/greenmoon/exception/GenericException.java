/*
 * Checked exception with a message and optional cause; the one-argument constructor sets no cause.
 */
package com.telmevio.greenmoon.exception;

public class GenericException extends Exception{
	private static final long serialVersionUID = 1L;

	public GenericException(String detailMessage){
		super(detailMessage, null);
	}
	
	public GenericException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
}
