/*
 * Part of the stand-in live service: the chat namespace, which GLChatSession speaks to.
 */
package com.taldelor.live.stub;

import com.corundumstudio.socketio.SocketIONamespace;

final class ChatNamespace {
    private ChatNamespace() {
    }

    static void attach(SocketIONamespace namespace, LiveService service) {
    }
}
