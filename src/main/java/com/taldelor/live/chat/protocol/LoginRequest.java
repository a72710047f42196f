/*
 * Login request for ID 1001 that writes the token into data; under org.json rules a null token
 * leaves the key out.
 */
package com.taldelor.live.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端登录时使用
 * 
 * 
 */
public class LoginRequest extends RequestPacket {
	private String token;

	@Override
	protected final void writeData(JSONObject jsonObject) throws JSONException {
		jsonObject.put("token", token);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
