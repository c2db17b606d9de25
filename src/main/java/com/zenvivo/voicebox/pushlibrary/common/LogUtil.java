/*
 * Writes the string form of non-null objects to the Android error log under one fixed tag and
 * silently drops null arguments.
 */
package com.zenvivo.voicebox.pushlibrary.common;

import android.util.Log;

/**
 * Log操作类
 * <p>
 *
 */
public class LogUtil {


    /**
     * 打印调试信息
     *
     * @param pObject 要日志记录的信息
     */

    public static void logError(Object pObject) {
        if (pObject != null) {
            Log.e("hx_push", pObject.toString());

        }
    }

}
