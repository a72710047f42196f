/*
 * Reports a socket reply that lacks the expected data fields to the callback as code 300, with no
 * state.
 */
package com.taldelor.live.player;

final class DataErrorRunnable implements Runnable {
    private LiveStateAck ack;

    DataErrorRunnable(LiveStateAck ack) {
        this.ack = ack;
    }

    @Override
    public final void run() {
        ack.callback.onLiveStateResult(300, null);
    }
}
