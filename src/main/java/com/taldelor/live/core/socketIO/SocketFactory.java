/*
 * Sets up TLS once in a static block, then creates Socket.IO client sockets that all share one
 * options object. A TLS context with default managers becomes the default for HttpsURLConnection
 * and for IO; if building it fails, opts stays null and createSocket always returns null.
 */
package com.taldelor.live.core.socketIO;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 工厂类.
 * 
 */
public class SocketFactory {
	private static IO.Options opts;
	
	static{
		// Creating this verifier first loads its class, which captures HttpsURLConnection's
		// default verifier before that default is replaced below.
		IO.setDefaultHostnameVerifier(new SocketHostnameVerifier());

		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			// 使用系统默认的证书信任管理
			sc.init(null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			sc = null;
		}

		if (sc != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection
					.setDefaultHostnameVerifier(new ConnectionHostnameVerifier());

			IO.setDefaultSSLContext(sc);

			opts = new IO.Options();
			opts.rememberUpgrade = true;
			opts.sslContext = sc;
			opts.hostnameVerifier = new SocketHostnameVerifier();
			
			// Transports are listed in order of preference.
			opts.transports = new String[] { "websocket", "polling" };
		}
	}
	

	public static Socket createSocket(String url) {
		Socket socket = null;
		
		if(opts == null){
			return socket;
		}
		
		try {
			socket = IO.socket(url, opts);
		} catch (URISyntaxException e) {
			// A malformed URL is logged, and null is returned.
			e.printStackTrace();
		}

		return socket;
	}
}
