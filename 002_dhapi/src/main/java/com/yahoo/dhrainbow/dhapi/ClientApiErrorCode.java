/*
 * Lists the client API error conditions; each one gets its numeric code from the CLIENT_API error
 * category.
 */
package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.ErrorCode;
import com.yahoo.dhrainbow.util.ErrorCodeCategory;

public enum ClientApiErrorCode implements ErrorCode
{
	FORWARDER_CONNECT,
	FORWARDER_RECONNECT,
	COUNTER_INCREMENT,
	TRACK_MISCONFIGURED;

	public int getCode() {
		return ErrorCodeCategory.CLIENT_API.getCode(this);
	}

}
