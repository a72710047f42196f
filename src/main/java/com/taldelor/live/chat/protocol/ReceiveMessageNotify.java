/*
 * Reads a pushed chat message registered for ID 2002: the sender ID and name, an integer type, the
 * text and an optional extra string.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送
 * 
 * 
 */
public class ReceiveMessageNotify extends ResponsePacket {
	private String sendId;
	private String sendName;
	private int type;
	private String text;
	private String extra;
	
	@Override
	protected void readData(JSONObject jsonObject) throws JSONException {
		// The four required keys are read in order; if one is missing, JSONException is thrown
		// with the earlier fields already overwritten.
		sendId = jsonObject.getString("sendId");
		sendName = jsonObject.getString("sendName");
		type = jsonObject.getInt("type");
		text = jsonObject.getString("text");
		
		// extra is optional; when it is absent, the fresh copy keeps it null.
		if(jsonObject.has("extra")){
			extra = jsonObject.getString("extra");
		}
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

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	public String getSendName() {
		return sendName;
	}

	public void setSendName(String sendName) {
		this.sendName = sendName;
	}
}
