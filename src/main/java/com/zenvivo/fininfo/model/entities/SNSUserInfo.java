/*
 * Holds the nickname and avatar string shown in the user menu, with plain accessors; both stay
 * null until set.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * SNS 用户菜单信息：昵称和头像
 */
public class SNSUserInfo {

    private String nickname;
    private String avatar;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
