/*
 * Part of the stand-in live service: the status namespace, which the player and the room
 * publisher log in to.
 */
package com.taldelor.live.stub;

import com.corundumstudio.socketio.SocketIONamespace;

final class StatusNamespace {
    private StatusNamespace() {
    }

    static void attach(SocketIONamespace namespace, LiveService service) {
    }
}
