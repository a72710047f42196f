package com.taldelor.live.core.socketIO.nkzawa.socketio.client;

/**
 * Opens the socket when run, doing nothing if it is already connected.
 */
final class SocketOpenTask implements Runnable {
    private Socket socket;
    SocketOpenTask(Socket s) {
        this.socket = s;
    }
    @Override
    public final void run() {
        if (!this.socket.connected) {
            // Subscribe before open() so that events raised while opening are not missed.
            this.socket.subEvents();
            this.socket.io.open();
            if (Manager.ReadyState.OPEN == this.socket.io.readyState) {
                this.socket.onopen();
            }
        }
    }
}
