package com.taldelor.live.core.socketIO;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that checks hostnames with the platform's verifier
 * 
 * 
 */
final class ConnectionHostnameVerifier implements HostnameVerifier {
	// read before an instance of this class is installed as the default
	private static final HostnameVerifier PLATFORM = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public final boolean verify(String hostname, SSLSession sslSession) {
		// PLATFORM holds the verifier captured before this class was set as the default, so verify
		// never calls itself.
		return PLATFORM.verify(hostname, sslSession);
	}
}
