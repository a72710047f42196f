package com.taldelor.live.chat;

/**
 * The answer to getRoomMemberCount(). The count is set only on code 200.
 */
public class GetMemberCountAck extends Data {
    /**
     * The count stays 0 on any other code, so check getCode() before trusting a count of 0.
     */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
