package com.taldelor.live.chat;

/**
 * An answer handed to an Ack. The code is 200 on success, the server's own code when it refused,
 * -102 when the connection was lost, -103 when the session was not logged in and -105 when no chat
 * server URL could be had.
 */
public class Data {
    /**
     * The code stays 0 until it is set, so 0 means no code was filled in, not success.
     */
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
