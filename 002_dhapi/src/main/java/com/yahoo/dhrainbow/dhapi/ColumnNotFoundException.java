/*
 * Checked exception for failed column lookups, built either from an index and size for range
 * errors or from a free-form message.
 */
package com.yahoo.dhrainbow.dhapi;

@Deprecated
public class ColumnNotFoundException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	ColumnNotFoundException(int index, int size) {
		super("Index out of range: index = " + index + ", expected 0 <= i < " + size);
	}

	ColumnNotFoundException(String message)
	{
		super(message);
	}
}
