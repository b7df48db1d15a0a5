/*
 * Checked exception with only a message, thrown when clearing read-only list or map values.
 */
package com.yahoo.dhrainbow.dhapi;

public class DHIllegalStateException extends Exception {
	private static final long serialVersionUID = 1L;

	public DHIllegalStateException(String message) {
		super(message);
	}
}
