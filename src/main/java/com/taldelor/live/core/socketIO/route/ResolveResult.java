package com.taldelor.live.core.socketIO.route;

/**
 * What a HostResolver gives back.
 */
public class ResolveResult {
}
