/*
 * Binds each protocol ID to a prototype request and response packet, and stamps the ID onto both
 * as each constant is built. Building a constant also registers its response in Registry, so
 * findResponse maps an incoming ID such as 2002 to its ReceiveMessageNotify instance. The
 * constants with a null request, 1005 and 2002, only arrive from the server.
 */
package com.taldelor.live.chat.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * 定义协议ID,并绑定请求和响应协议对象。
 * 
 */
public enum CommandType {
	REQ_LOGIN(1001, new LoginRequest(), new LoginResponse()),
	NOTIFY_FORCE_LOGOUT(1005, null, new CountResponse()),
	REQ_GET_MEMBER_COUNT(2003, new EmptyRequest(), new MemberCountResponse()),
	REQ_SEND_MSG(2001, new SendMessageRequest(), new SendMessageResponse()),
	NOTIFY_RECEIVE_MESSAGE(2002, null, new ReceiveMessageNotify());

	private long id;
	private Packet request;
	private Packet response;

	public Packet getResponse() {
		return response;
	}

	/**
	 * This changes only this constant; Registry keeps the response that was registered at
	 * construction.
	 */
	public void setResponse(Packet response) {
		this.response = response;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Packet getRequest() {
		return request;
	}

	public void setRequest(Packet request) {
		this.request = request;
	}

	CommandType(long id, Packet request, Packet response) {
		this.id = id;
		
		if (request != null) {
			this.request = request;
			this.request.setProtocolId(id);
		}

		if (response != null) {
			this.response = response;
			this.response.setProtocolId(id);
			// The map lives in a nested class because the enum's own static fields are still unset
			// while the constants run this constructor.
			Registry.responses.put(id, response);
		}
	}

	/**
	 * 根据协议ID返回响应对象
	 */
	public static Packet findResponse(long protocolId) {
		return Registry.lookup(protocolId);
	}

	/**
	 * 用map保存协议ID和响应对象.实现根据协议ID返回响应对象
	 * 
	 */
	public static class Registry {
		private static Map<Long, Packet> responses = new HashMap<Long, Packet>();

		/**
		 * 根据协议ID返回响应对象
		 */
		public static Packet lookup(long protocolId) {
			return responses.get(protocolId);
		}
	}
}
