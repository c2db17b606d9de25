/*
 * Carries the account service's user data: userId, sessionId, account and pw, each a plain string
 * with a getter and setter and no checks. All four stay null until set, and nothing here validates
 * or clears them.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 账号服务返回的用户信息
 */
public class ThsUserInfo {

    private String userId;
    private String sessionId;
    private String account;
    private String pw;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }
}
