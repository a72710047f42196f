/*
 * Reply to a send request for ID 2001 carrying only code, which is read unconditionally; a missing
 * code throws JSONException.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送消息响应
 * 
 * 
 */
public class SendMessageResponse extends ResponsePacket {
	private long code;

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	@Override
	protected final void readData(JSONObject jsonObject) throws JSONException {
		code = jsonObject.getLong("code");
	}
}
