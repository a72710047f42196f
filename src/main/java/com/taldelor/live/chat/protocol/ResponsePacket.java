/*
 * Base for incoming packets: subclasses must read data, and writeData throws
 * UnsupportedOperationException, so toJson fails on any response.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器响应
 * 
 */
public abstract class ResponsePacket extends Packet {
	@Override
	protected final void writeData(JSONObject jsonObject) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected abstract void readData(JSONObject jsonObject)
			throws JSONException;
}
