package com.taldelor.live.core.socketIO.route;

/**
 * Mutable holder for one connection, which may be null.
 */
public class ConnectionHolder {
	/**
	 * Connection instance
	 */
	Connection connection;
}
