/*
 * Carries a user's profile, balance and bank fields as public strings that can be set directly or
 * through accessors. It is Serializable, so it can be passed whole between components. Most fields
 * start null, while the three bank fields start as empty strings. The coin and red-packet getters
 * turn missing values into "0" and store that back, so after one read the field itself holds the
 * normalised value.
 */
package com.ls2021.androidqushuiyin.util.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class UserEntity implements Serializable {
    public String face;       //头像
    public String nickName;   //昵称
    public String gender;     //性别
    public String userName;   //用户名
    public String token;      //令牌
    public String state;      //用户状态
    public String coins;      //币余额
    public String redpacket;  //红包
    public String levelname;
    public String experience;
    public String maxexperience;
    public String commission;


    /**
     * Bank fields default to empty strings rather than null, so their getters return "" until set.
     */
    public String bankname = "";
    public String bankno = "";
    public String bankuser = "";


    @Override
    public String toString() {
        // Lists the profile and balance fields, including token, but leaves out the three bank
        // fields. The raw coins and redpacket fields are printed, so a value not yet read through
        // its getter can still show as null here.
        return "UserEntity{" +
                "face='" + face + '\'' +
                ", nickName='" + nickName + '\'' +
                ", gender='" + gender + '\'' +
                ", userName='" + userName + '\'' +
                ", token='" + token + '\'' +
                ", state='" + state + '\'' +
                ", coins='" + coins + '\'' +
                ", redpacket='" + redpacket + '\'' +
                ", levelname='" + levelname + '\'' +
                ", experience='" + experience + '\'' +
                ", maxexperience='" + maxexperience + '\'' +
                ", commission='" + commission + '\'' +
                '}';
    }

    public String getBankname() {
        return bankname;
    }

    public void setBankname(String bankname) {
        this.bankname = bankname;
    }

    public String getBankno() {
        return bankno;
    }

    public void setBankno(String bankno) {
        this.bankno = bankno;
    }

    public String getBankuser() {
        return bankuser;
    }

    public void setBankuser(String bankuser) {
        this.bankuser = bankuser;
    }

    public String getCoins() {
        // Treats a null reference and the literal text "null" alike by first turning both into an
        // empty string.
        if (coins == null || "null".equals(coins)) {
            coins = "";
        }
        // Any empty value then becomes "0", e.g. null → "" → "0", while "15" passes through
        // unchanged. The result is written to the field, so this getter changes state.
        if (TextUtils.isEmpty(coins)) {
            coins = "0";
        }
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getRedpacket() {
        // Same normalisation as getCoins: null, "null" or empty all end up as "0" in the field.
        if (redpacket == null || "null".equals(redpacket)) {
            redpacket = "";
        }

        if (TextUtils.isEmpty(redpacket)) {
            redpacket = "0";
        }

        return redpacket;
    }

    public void setRedpacket(String redpacket) {
        this.redpacket = redpacket;
    }

    public String getLevelname() {
        return levelname;
    }

    public void setLevelname(String levelname) {
        this.levelname = levelname;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getMaxexperience() {
        return maxexperience;
    }

    public void setMaxexperience(String maxexperience) {
        this.maxexperience = maxexperience;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
