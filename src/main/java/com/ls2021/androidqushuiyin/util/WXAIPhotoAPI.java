package com.ls2021.androidqushuiyin.util;

import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.network.AppAction;

import org.json.JSONObject;

import java.io.File;

/**
 * 证件照制作服务: 上传照片、尺寸编号和背景色, 返回做好的证件照的地址; 在工作线程调用
 */
public class WXAIPhotoAPI {

    /**
     * @param srcFile 照片
     * @param specId  尺寸编号
     * @param bgColor 背景色: blue, red, white, blue_gradual, red_gradual, gray_gradual
     * @param dstFile 调用处传入的就是照片本身, 这里不写它
     * @return 证件照的地址
     */
    public String getIdPhotoMakeImageUrl(File srcFile, String specId, String bgColor, File dstFile) throws Exception {
        JSONObject json = new JSONObject(new AppAction(ZZApplication.getInstance()).idPhotoMake(srcFile, specId, bgColor));
        if (json.optInt("code") != 200) {
            throw new Exception(json.optString("message"));
        }
        return json.getJSONObject("data").getString("url");
    }
}
