/*
 * Base for outgoing packets: subclasses must write data, and readData throws
 * UnsupportedOperationException, so fromJson fails once data is present.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端请求
 * 
 */
public abstract class RequestPacket extends Packet {
	@Override
	protected abstract void writeData(JSONObject jsonObject)
			throws JSONException;

	@Override
	protected final void readData(JSONObject jsonObject) {
		throw new UnsupportedOperationException();
	}
}
