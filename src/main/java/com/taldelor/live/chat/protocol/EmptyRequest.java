/*
 * Request that adds no keys to data, registered for ID 2003.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONObject;

/**
 * 请求当中的数据域为{}。如当请求聊室成员数的时候的请求。
 * 
 * 
 */
public class EmptyRequest extends RequestPacket {

	@Override
	protected final void writeData(JSONObject jsonObject) {
	}
}
