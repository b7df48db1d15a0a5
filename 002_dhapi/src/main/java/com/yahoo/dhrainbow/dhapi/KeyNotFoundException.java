/*
 * Deprecated checked exception that MapValue throws with the missing key as its message.
 */
package com.yahoo.dhrainbow.dhapi;

@Deprecated
public class KeyNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	@Deprecated
	public KeyNotFoundException(String string)
	{
		super(string);
	}

}
