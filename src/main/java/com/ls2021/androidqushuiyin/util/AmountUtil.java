/*
 * Converts a fen amount to yuan with two decimals: "1999" gives "19.99" and "5" gives "0.05".
 * Non-numeric text throws NumberFormatException.
 */
package com.ls2021.androidqushuiyin.util;

import android.content.Context;

import java.math.BigDecimal;

public class AmountUtil {

    /** 分转元, 保留两位小数 */
    public static String changeF2Y(Context context, String fen) {
        return new BigDecimal(fen).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
