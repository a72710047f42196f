/*
 * Mutable package-private holder for one OkHttp Connection, null until assigned.
 */
package com.taldelor.live.core.socketIO.route;

import com.squareup.okhttp.Connection;

public class ConnectionHolder {
	/**
	 * Connection instance
	 */
	Connection connection;
}
