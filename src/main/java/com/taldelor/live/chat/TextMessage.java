/*
 * The Message kind for ordinary chat text, typed 1 on the wire.
 */
package com.taldelor.live.chat;

public class TextMessage extends Message {
    @Override
    public int getMessageType() {
        return 1;
    }
}
