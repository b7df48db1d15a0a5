package com.yahoo.dhrainbow.dhapi;

/**
 * @brief Exception for a bad event type or schema version
 */

public class BadEventTypeVersionException extends java.lang.Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Declared by schema lookups keyed on event type and version.
	 */
	public BadEventTypeVersionException(String message) {
		super(message);
	}
}
