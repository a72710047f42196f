package com.taldelor.live.core.socketIO.nkzawa.socketio.client;

/**
 * Sends the given arguments under the fixed event name "message".
 */
final class SocketEmitMessageTask implements Runnable {
    private Socket socket;
    private Object[] args;

    SocketEmitMessageTask(Socket s, Object[] args) {
        this.socket = s;
        this.args = args;
    }

    @Override
    public final void run() {
        this.socket.emit("message", this.args);
    }
}
