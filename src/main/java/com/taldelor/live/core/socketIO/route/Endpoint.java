package com.taldelor.live.core.socketIO.route;

/**
 * The endpoint that a HostResolver resolves.
 */
public class Endpoint {
}
