package com.yahoo.dhrainbow.dhapi;

/**
 * Fixed header contains binary events version and a length field that can be
 * used by the next node to delimit the events.
 *
 */
public class FixedHeader
{
	private final short version; // event version
	private final int length; // length of the event

	/**
	 * When built by Deserializer.parseFixedHeader, the version is one of the record interface
	 * versions and the length is positive.
	 */
	public FixedHeader(short version, int length)
	{
		super();
		this.version = version;
		this.length = length;
	}

	public short getVersion() {
		return version;
	}

	public int getLength() {
		return length;
	}
}
