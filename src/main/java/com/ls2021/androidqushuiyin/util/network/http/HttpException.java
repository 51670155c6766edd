/*
 * An unchecked exception, so callers are not forced to catch it even where methods declare it.
 */
package com.ls2021.androidqushuiyin.util.network.http;

/**
 * 网络请求失败: 连接不上后台或后台返回的不是 200
 */
public class HttpException extends RuntimeException {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
