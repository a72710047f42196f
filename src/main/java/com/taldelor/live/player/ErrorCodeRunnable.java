/*
 * Passes a non-200 code from a socket live-state reply to the ack's callback, with no state, when
 * the player's handler runs it.
 */
package com.taldelor.live.player;

final class ErrorCodeRunnable implements Runnable {
    private LiveStateAck ack;
    private int code;

    ErrorCodeRunnable(LiveStateAck ack, int code) {
        this.ack = ack;
        this.code = code;
    }

    @Override
    public final void run() {
        ack.callback.onLiveStateResult(code, null);
    }
}
