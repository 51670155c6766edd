package com.ls2021.androidqushuiyin.util;

import android.util.Base64;

import com.ls2021.androidqushuiyin.ZZApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(srcFile)) {
            copy(in, photo);
        }
        String body = "specId=" + URLEncoder.encode(specId == null ? "" : specId, "UTF-8")
                + "&bgColor=" + URLEncoder.encode(bgColor, "UTF-8")
                + "&image=" + URLEncoder.encode(Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(ZZApplication.serverUrl + "api/idPhotoMake").openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, answer);
            }
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            if (json.optInt("code") != 200) {
                throw new Exception(json.optString("message"));
            }
            return json.getJSONObject("data").getString("url");
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
