/*
 * Data holder for one payment option. configId and payType can be read, while configName and
 * payScene can only be set, because no getters exist for them.
 */
package com.ls2021.androidqushuiyin.util.entity;

/**
 * 支付方式 (后台 getPayTypeList 的一项): payType 1 微信, 2 支付宝
 */
public class VipPayWayEntity {
    private int configId;
    private String configName;
    private int payType;
    private int payScene;

    public int getConfigId() {
        return configId;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setPayScene(int payScene) {
        this.payScene = payScene;
    }
}
