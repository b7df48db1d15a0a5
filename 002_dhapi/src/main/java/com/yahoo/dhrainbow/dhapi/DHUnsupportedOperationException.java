/*
 * Checked exception that carries only a message describing an unsupported operation.
 */
package com.yahoo.dhrainbow.dhapi;

public class DHUnsupportedOperationException extends java.lang.Exception
{
	private static final long serialVersionUID = 1L;

	public DHUnsupportedOperationException(String message) {
		super(message);
	}
}
