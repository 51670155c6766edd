/*
 * Typed get and set wrappers over one private preferences file named "settings". Each setter saves
 * through its own editor with apply, so the new value can be read at once while the disk write
 * happens in the background.
 */
package com.ls2021.androidqushuiyin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的本地设置 (登录信息、隐私协议同意状态等)
 */
public class SharedPreferencesSettings {

    private final SharedPreferences preferences;

    public SharedPreferencesSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getPreferenceValue(String key, String defValue) {
        // Reading a key that was stored under the other type throws ClassCastException.
        return preferences.getString(key, defValue);
    }

    public boolean getPreferenceValue(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void setPreferenceValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setPreferenceValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
