package com.taldelor.live.chat;

/**
 * A chat message. A sent one goes to the whole room unless recvId names one account; a received
 * one carries its sender and, as receiver, the receiving session's own account and nickname.
 */
public abstract class Message {
    /**
     * Text and extra are carried as they are set, and either may be null.
     */
    private String text;
    private String extra;
    /**
     * Null sends to the whole room. One account id sends to that account only.
     */
    private String recvId;
    private String recvNickname;
    private String senderId;
    private String senderNickname;

    /**
     * The type on the wire: 1 for a text, 3 for a notify.
     */
    public abstract int getMessageType();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRecvId() {
        return recvId;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public String getRecvNickname() {
        return recvNickname;
    }

    public void setRecvNickname(String recvNickname) {
        this.recvNickname = recvNickname;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }
}
