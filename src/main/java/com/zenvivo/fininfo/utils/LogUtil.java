package com.zenvivo.fininfo.utils;

/**
 * Short names for HxLog, used by the recording and update code.
 */
public class LogUtil {

    public static void i(String msg) {
        HxLog.info(msg);
    }

    public static void info(String msg) {
        HxLog.info(msg);
    }

    public static void d(String msg) {
        HxLog.debug(msg);
    }

    public static void w(String msg) {
        HxLog.warn(msg);
    }

    public static void e(String msg) {
        HxLog.error(msg);
    }

    public static void error(String msg) {
        HxLog.error(msg);
    }
}
