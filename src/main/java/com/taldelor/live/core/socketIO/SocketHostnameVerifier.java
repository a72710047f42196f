package com.taldelor.live.core.socketIO;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that checks hostnames with the platform's verifier
 * 
 * 
 */
final class SocketHostnameVerifier implements HostnameVerifier {
	// read before the default verifier of HttpsURLConnection is replaced
	private static final HostnameVerifier PLATFORM = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public final boolean verify(String hostname, SSLSession sslSession) {
		// PLATFORM delegates to the platform default hostname check.
		return PLATFORM.verify(hostname, sslSession);
	}
}
