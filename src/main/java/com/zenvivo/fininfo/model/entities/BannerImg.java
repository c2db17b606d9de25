/*
 * Holds a carousel image's two strings, imgPath and imgUrl, with plain accessors; nothing here
 * links or checks them, so either may be null.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 轮播图
 */
public class BannerImg {

    private String imgPath;
    private String imgUrl;

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
