/*
 * Lists the flash modes and maps a stored string to one of them. A null string maps to OFF, and
 * valueOf throws for names that are not constants.
 */
package com.seltatro.ruulaisj.scan.preview;

import android.content.SharedPreferences;

/**
 * 闪光模式
 */
public enum FlashMode {
    ON, AUTO, OFF;

    private static FlashMode parse(String strVal) {
        return strVal == null ? OFF : FlashMode.valueOf(strVal);
    }

    /**
     * 获取闪光模式，目前总是返回OFF
     *
     * @param preferences 未使用
     */
    public static FlashMode fromPreferences(SharedPreferences preferences) {
        return parse(OFF.toString());
    }
}
