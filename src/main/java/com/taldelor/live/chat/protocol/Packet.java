/*
 * Base of every chat packet: fromJson fills protocolId, index and the data object, then passes
 * data to the subclass's readData, while toJson runs the other way through writeData. copy is a
 * shallow clone, so the copy and the original share one data JSONObject.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Packet implements Cloneable {
	
	/**
	 * 协议ID
	 */
	protected long protocolId = 0;

	/**
	 * 序列号
	 */
	protected long index = 0;

	/**
	 * 数据域
	 */
	protected JSONObject data;

	/**
	 * 克隆消息对象
	 */
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * 从JSON对象当中初始化消息对象
	 * 
	 * @throws JSONException
	 */
	public void fromJson(JSONObject jsonobject) throws JSONException {
		// The key is spelled protocalId here and in toJson; if it is missing, JSONException is
		// thrown before any field changes.
		protocolId = jsonobject.getLong("protocalId");
		if (jsonobject.has("index")) {
			try {
				// Any failure to parse leaves index at its previous value.
				index = Long.valueOf(jsonobject.getString("index"));
			} catch (Exception e) {
				// 无法解析的序列号被忽略
			}
		}

		if (jsonobject.has("data")) {
			data = jsonobject.getJSONObject("data");
			readData(data);
		}
	}

	/**
	 * 将消息对象转换为JSON对象
	 * 
	 * @throws JSONException
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonobject = new JSONObject();

		jsonobject.put("protocalId", protocolId);
		jsonobject.put("index", index);

		if (data == null) {
			data = new JSONObject();
		}

		jsonobject.put("data", data);
		// data is put before it is filled; this works because the outer object holds the same
		// reference, which is kept and filled again on later calls.
		writeData(data);

		return jsonobject;

	}

	/**
	 * 复制当前消息对象
	 * 
	 * @return 新的对象
	 */
	public Packet copy() {
		Packet o = null;
		try {
			o = (Packet) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * 将数据域转换为JSON对象。子类必须实现该方法。
	 * 
	 * @throws JSONException
	 */
	protected abstract void writeData(JSONObject jsonObject) throws JSONException;

	/**
	 * 从JSON对象当中将数值读入数据域
	 * 
	 * @throws JSONException
	 */
	protected abstract void readData(JSONObject jsonObject) throws JSONException;

	public long getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(long protocolId) {
		this.protocolId = protocolId;
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

}
