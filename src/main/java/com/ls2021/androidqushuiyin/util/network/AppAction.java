/*
 * Wraps each backend endpoint in a method that hands its arguments to post as name/value pairs.
 * post form-encodes the pairs, sends them to serverUrl + "api/" + the endpoint name, and returns
 * the reply body as a UTF-8 string. post reads the saved "tokenid" preference on every call, so a
 * token saved after login applies to later calls without building a new AppAction. Methods that
 * take a File first read the whole file into memory and Base64-encode it. Any read error, network
 * error or non-200 status reaches the caller as HttpException.
 */
package com.ls2021.androidqushuiyin.util.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 后台接口, 每个方法返回后台应答的 JSON 文本; 在工作线程调用
 */
public class AppAction {

    private final Context mContext;

    public AppAction(Context context) {
        // Keeps the application context rather than the one passed in, so holding an AppAction
        // does not keep an activity alive; post uses it only to read the saved token.
        this.mContext = context.getApplicationContext();
    }

    public String getAppAd() throws HttpException {
        return post("getAppAd");
    }

    public String getBannerList() throws HttpException {
        return post("getBannerList");
    }

    /** 解析短视频分享文字中的链接, 返回其中的视频、图集和动图地址 */
    public String parseVideoUrl(String shareText) throws HttpException {
        // The whole share text is sent unchanged in the "url" field.
        return post("parseVideoUrl", "url", shareText);
    }

    public String login2(String phone, String password) throws HttpException {
        return post("login2", "phone", phone, "password", password);
    }

    public String quickLogin(String platSign, String token, String appKey, String versionName) throws HttpException {
        return post("quickLogin", "platSign", platSign, "token", token, "appKey", appKey, "versionName", versionName);
    }

    public String sendSms(String phone, int type) throws HttpException {
        // Every form value is a string, so the int type is sent as its decimal text, e.g. 2
        // becomes "2".
        return post("sendSms", "phone", phone, "type", String.valueOf(type));
    }

    public String smsLogin(String phone, String password, String nickname, String smsCode, String smsNo, String sex,
                           String platSign, String versionName) throws HttpException {
        return post("smsLogin", "phone", phone, "password", password, "nickname", nickname, "smsCode", smsCode,
                "smsNo", smsNo, "sex", sex, "platSign", platSign, "versionName", versionName);
    }

    public String register(String phone, String password, String nickname, String smsCode, String smsNo, String sex,
                           String platSign, String versionName) throws HttpException {
        return post("register", "phone", phone, "password", password, "nickname", nickname, "smsCode", smsCode,
                "smsNo", smsNo, "sex", sex, "platSign", platSign, "versionName", versionName);
    }

    public String updatePwd(String password) throws HttpException {
        return post("updatePwd", "password", password);
    }

    public String updateUserData(String nickname, String sex, String birthDay, String userUrl) throws HttpException {
        return post("updateUserData", "nickname", nickname, "sex", sex, "birthDay", birthDay, "userUrl", userUrl);
    }

    public String removeAccount(String userPhone) throws HttpException {
        return post("removeAccount", "userPhone", userPhone);
    }

    public String getUserData() throws HttpException {
        return post("getUserData");
    }

    public String getPaySpecs() throws HttpException {
        return post("getPaySpecs");
    }

    public String getPayTypeList() throws HttpException {
        return post("getPayTypeList");
    }

    public String startPay(String specsId, String configId, String subject, String returnUrl) throws HttpException {
        return post("startPay", "specsId", specsId, "configId", configId, "subject", subject, "returnUrl", returnUrl);
    }

    public String queryOrder(String outTradeNo) throws HttpException {
        return post("queryOrder", "outTradeNo", outTradeNo);
    }

    /** 图片识字: 图片以 Base64 上传, language 是识别的语言 (如 "chi_sim+eng") */
    public String imageOcr(File image, String language) throws HttpException {
        // base64 runs before post, so an unreadable image throws HttpException before any
        // connection is opened.
        return post("imageOcr", "image", base64(image), "language", language);
    }

    public String idPhotoMake(File photo, String specId, String bgColor) throws HttpException {
        return post("idPhotoMake", "specId", specId, "bgColor", bgColor, "image", base64(photo));
    }

    /**
     * Reads the file in 8 KB chunks into memory and encodes it with NO_WRAP, so the value is one
     * line with no newlines. A missing or unreadable file is wrapped in HttpException, so callers
     * handle a single exception type.
     */
    private static String base64(File file) throws HttpException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw new HttpException(e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 以表单 POST 到 serverUrl + "api/" + method, 登录后带上 tokenid
     */
    private String post(String method, String... params) throws HttpException {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Params are taken in name/value pairs, and a trailing name with no value is dropped
            // by the i + 1 bound, e.g. ("phone", "1", "x") gives "phone=1". With no params the
            // body is empty.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (body.length() > 0) body.append('&');
                // Names and values are URL-encoded as UTF-8, and a null value is sent as empty, so
                // "nickname=" is sent rather than "nickname=null".
                body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(ZZApplication.serverUrl + "api/" + method).openConnection();
            // The call fails after 15 s without a connection, or after 60 s without data on any
            // single read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The empty default means that when nobody is logged in, the tokenid header is left
            // off entirely.
            String token = new SharedPreferencesSettings(mContext).getPreferenceValue("tokenid", "");
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("tokenid", token);
            }
            // Writing the body sends the request; getResponseCode below then waits for the
            // server's answer.
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than exactly 200, even another 2xx, is treated as failure, and the
            // body of that reply is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int len;
            while ((len = in.read(bytes)) != -1) {
                buffer.write(bytes, 0, len);
            }
            in.close();
            // The whole body is buffered and then decoded once, so a multi-byte character split
            // across two 4096-byte reads still decodes correctly.
            return buffer.toString("UTF-8");
        } catch (HttpException e) {
            // Rethrown as is, so the "HTTP nnn" message is not wrapped a second time by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new HttpException(e);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (conn != null) conn.disconnect();
        }
    }
}
