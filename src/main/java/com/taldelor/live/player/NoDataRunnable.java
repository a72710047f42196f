/*
 * Reports an empty socket reply to the callback as code 300, with no state.
 */
package com.taldelor.live.player;

final class NoDataRunnable implements Runnable {
    private LiveStateAck ack;

    NoDataRunnable(LiveStateAck ack) {
        this.ack = ack;
    }

    @Override
    public final void run() {
        ack.callback.onLiveStateResult(300, null);
    }
}
