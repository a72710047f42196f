/*
 * Immutable triple of an OkHttp Address, a Proxy and a socket address, all non-null, with value
 * equality over all three so that it works as a map or set key.
 */
package com.taldelor.live.core.socketIO.route;

import com.squareup.okhttp.Address;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
	final Address address;
	final Proxy proxy;
	final InetSocketAddress inetSocketAddress;

	public Route(Address address, Proxy proxy, InetSocketAddress inetSocketAddress) {
		if (address == null) {
			throw new NullPointerException("address == null");
		}
		if (proxy == null) {
			throw new NullPointerException("proxy == null");
		}
		if (inetSocketAddress == null) {
			throw new NullPointerException("inetSocketAddress == null");
		}
		this.address = address;
		this.proxy = proxy;
		this.inetSocketAddress = inetSocketAddress;
	}

	public final Address getAddress() {
		return address;
	}

	public final Proxy getProxy() {
		return proxy;
	}

	public final InetSocketAddress getInetSocketAddress() {
		return inetSocketAddress;
	}

	/**
	 * Returns true if the address has an SSL socket factory and the proxy
	 * is an HTTP proxy.
	 */
	public final boolean requiresTunnel() {
		// For example, an address with an SSL socket factory reached through a Proxy.Type.HTTP
		// proxy needs a tunnel; the same address through a DIRECT or SOCKS proxy does not, nor
		// does an address with no SSL factory.
		return address.getSslSocketFactory() != null && proxy.type() == Proxy.Type.HTTP;
	}

	@Override
	public final boolean equals(Object obj) {
		// A null or non-Route argument yields false.
		if (obj instanceof Route) {
			Route other = (Route) obj;
			return address.equals(other.address) && proxy.equals(other.proxy)
					&& inetSocketAddress.equals(other.inetSocketAddress);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		int result = 17;
		result = 31 * result + address.hashCode();
		result = 31 * result + proxy.hashCode();
		result = 31 * result + inetSocketAddress.hashCode();
		return result;
	}
}
