/*
 * Declares two lookups that take a Proxy and an Endpoint and return a ResolveResult, or throw
 * UnknownHostException.
 */
package com.taldelor.live.core.socketIO.route;

import java.net.Proxy;
import java.net.UnknownHostException;

public interface HostResolver {
    public ResolveResult resolveAll(Proxy aProxy, Endpoint url) throws UnknownHostException;
    public ResolveResult resolve(Proxy aProxy, Endpoint url) throws UnknownHostException;
}
