/*
 * Member-count reply for ID 2003; count is read only when code is 200 and otherwise keeps its
 * previous value, which is 0 on a fresh object.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberCountResponse extends ResponsePacket {
	private long code;
	private int count;

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	@Override
	protected void readData(JSONObject jsonObject) throws JSONException {
		code = jsonObject.getLong("code");

		if (code == 200) {
			count = jsonObject.getInt("count");
		}
	}

	public int getCount() {
		return count;
	}

}
