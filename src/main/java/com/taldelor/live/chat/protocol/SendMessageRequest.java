/*
 * Builds the data object of a send-message request for ID 2001: an optional receiver ID, an
 * integer type, the text and extra.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送消息请求
 * 
 * 
 */
public class SendMessageRequest extends RequestPacket {
	private String recvId;
	private int type;
	private String text;
	private String extra;

	@Override
	protected final void writeData(JSONObject jsonObject) throws JSONException {
		// With no recvId, the key is left out rather than written as null.
		if(recvId != null) {
			jsonObject.put("recvId", recvId);
		}
		
		// type is always written, and is 0 if never set; under org.json rules, putting a null text
		// or extra removes that key.
		jsonObject.put("type", type);
		// text and extra go out as the strings that ReceiveMessageNotify reads back.
		jsonObject.put("text", text);
		
		jsonObject.put("extra", extra);
	}

	public String getRecvId() {
		return recvId;
	}

	public void setRecvId(String recvId) {
		this.recvId = recvId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
