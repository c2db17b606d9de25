/*
 * Holds one avatar upload URL, stored and returned through a plain getter and setter.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 头像上传地址（查询串带 userid、uname、pubtime、sign）
 */
public class AvatarInfo {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
