/*
 * Callback pair for a request's outcome, keyed by a which string.
 */
package com.ls2021.androidqushuiyin.util.network;

public interface OnDataListener {
    void onSuccess(String which,Object extras);

    void onFailure(String which);

}
