/*
 * Reports a socket reply that could not be decoded to the callback as code 300, with no state.
 */
package com.taldelor.live.player;

final class ParseErrorRunnable implements Runnable {
    private LiveStateAck ack;

    ParseErrorRunnable(LiveStateAck ack) {
        this.ack = ack;
    }

    @Override
    public final void run() {
        ack.callback.onLiveStateResult(300, null);
    }
}
