package com.yahoo.dhrainbow.dhapi;

/**
 * Exception for data loss events.
 */
public class DataLossException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure as cause; stream writes declare it.
	 */
	public DataLossException(String message, Throwable e) {
		super(message, e);
	}
}
