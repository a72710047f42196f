package com.taldelor.live.chat;

/**
 * Receives the answer to one call of GLChatSession, on the main thread.
 */
public interface Ack<T extends Data> {
    /**
     * Fields beyond the code may be unset when the code is not 200.
     */
    void ack(T data);
}
