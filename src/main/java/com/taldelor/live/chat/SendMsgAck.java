package com.taldelor.live.chat;

/**
 * The answer to sendMessage(), sendText() and sendNotify(): only a code.
 */
public class SendMsgAck extends Data {
}
