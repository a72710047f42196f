package com.taldelor.live.chat;

/**
 * The answer to login(). Account and nickname are set only on code 200.
 */
public class LoginAck extends Data {
    /**
     * Both stay null unless the code is 200, so printing them after a refused login shows null.
     */
    private String account;
    private String nickname;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
