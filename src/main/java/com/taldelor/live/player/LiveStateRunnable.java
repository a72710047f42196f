/*
 * Delivers a successful socket live-state reply as code 200 with the decoded state, which is null
 * when status was neither 0 nor 1.
 */
package com.taldelor.live.player;

final class LiveStateRunnable implements Runnable {
    private LiveStateAck ack;
    private GLRoomPlayer.LiveState liveState;

    LiveStateRunnable(LiveStateAck ack, GLRoomPlayer.LiveState liveState) {
        this.ack = ack;
        this.liveState = liveState;
    }

    @Override
    public final void run() {
        ack.callback.onLiveStateResult(200, liveState);
    }
}
