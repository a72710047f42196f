/*
 * The Message kind sent and received as a notify rather than text.
 */
package com.taldelor.live.chat;

public class NotifyMessage extends Message {
    @Override
    public int getMessageType() {
        return 3;
    }
}
