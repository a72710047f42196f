package com.taldelor.live.chat;

/**
 * Hears what happens to a GLChatSession after its login was answered, on the main thread.
 */
public interface ChatObserver {
    /**
     * Every method runs on the main thread, so long work here holds up the UI and other callbacks.
     */
    void onReceiveMessage(GLChatSession session, Message message);

    /**
     * The same token logged in elsewhere and this connection was dropped.
     */
    void onForceLogout(GLChatSession session);

    void onReloginSuccess(GLChatSession session);

    void onReloginFailed(GLChatSession session);

    void onRelogining(GLChatSession session);

    void onDisconnected(GLChatSession session);
}
