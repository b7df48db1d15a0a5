package com.yahoo.dhrainbow.dhapi;

/**
 * Exception for records that cannot be serialized or deserialized.
 */
public class DataSerializationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataSerializationException(String message) {
		super(message);
	}

	public DataSerializationException(String message, Throwable e) {
		super(message, e);
	}
}
