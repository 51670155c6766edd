/*
 * Data holder for one membership price option with a name, price, specsDay and a selection flag;
 * createTime, enable and apkNo can be set but have no getters.
 */
package com.ls2021.androidqushuiyin.util.entity;

/**
 * VIP会员充值规格 (后台 getPaySpecs 的一项)
 */
public class VipSpecsEntity {
    private int id;
    private String specsName;
    /**
     * AmountUtil.changeF2Y takes this value as text to show it in yuan, so 1990 becomes "19.90".
     */
    private int specsMoney; // 单位分
    private String createTime;
    private boolean enable;
    private String apkNo;
    private int specsDay;
    /**
     * Package-private with a setter but no getter, so code outside this package can only write the
     * flag.
     */
    boolean isSelected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSpecsName() {
        return specsName;
    }

    public void setSpecsName(String specsName) {
        this.specsName = specsName;
    }

    public int getSpecsMoney() {
        return specsMoney;
    }

    public void setSpecsMoney(int specsMoney) {
        this.specsMoney = specsMoney;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setApkNo(String apkNo) {
        this.apkNo = apkNo;
    }

    public int getSpecsDay() {
        return specsDay;
    }

    public void setSpecsDay(int specsDay) {
        this.specsDay = specsDay;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
