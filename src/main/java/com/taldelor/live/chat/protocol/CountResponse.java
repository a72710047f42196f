/*
 * Response data holding a single count, registered for ID 1005; readData throws JSONException when
 * count is missing.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应的数据域只有count。系统强制退出响应返回的就是这个只有count的数据域。
 * 
 * 
 */
public class CountResponse extends ResponsePacket {
	private int count;
	
	@Override
	protected void readData(JSONObject jsonObject) throws JSONException {
		count = jsonObject.getInt("count");
	}

	public int getCount() {
		return count;
	}
}
