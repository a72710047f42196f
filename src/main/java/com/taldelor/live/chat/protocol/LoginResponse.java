/*
 * Login reply for ID 1001: code is always read, while account and nickname are read only when code
 * is 200.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录响应
 * 
 * 
 */
public class LoginResponse extends ResponsePacket {
	private long code;
	private String account;
	private String nickname;

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	protected final void readData(JSONObject jsonObject) throws JSONException {
		code = jsonObject.getLong("code");

		// For {"code":401}, account and nickname keep their previous values; with code 200, a
		// missing key throws JSONException.
		if (code == 200) {
			account = jsonObject.getString("account");
			nickname = jsonObject.getString("nickname");
		}
	}
}
