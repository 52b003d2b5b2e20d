/*
 * Checked exception with a message and optional cause; the one-argument constructor sets no cause.
 */
package com.telmevio.greenmoon.exception;

public class DataException extends Exception{
	private static final long serialVersionUID = 1L;

	public DataException(String detailMessage){
		super(detailMessage, null);
	}
	
	public DataException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
}
