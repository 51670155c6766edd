/*
 * Data holder for one banner: an image, remarks, and a jump action given by goType with goContent
 * as its target. goType is a String, so the codes in the class comment are held as text.
 */
package com.ls2021.androidqushuiyin.util.entity;

/**
 * 首页轮播图: goType 0 无操作, 1 应用内网页, 2 浏览器, 3 应用市场 (goContent 为包名), 6 链接解析
 */
public class BannerEntity {
    private String id;
    private String imgUrl;
    private String remarks;
    private String goType;
    private String goContent;

    /**
     * id can be set but has no getter in this class.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getGoType() {
        return goType;
    }

    public void setGoType(String goType) {
        this.goType = goType;
    }

    public String getGoContent() {
        return goContent;
    }

    public void setGoContent(String goContent) {
        this.goContent = goContent;
    }
}
