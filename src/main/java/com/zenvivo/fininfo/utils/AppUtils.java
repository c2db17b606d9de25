package com.zenvivo.fininfo.utils;

import android.content.Context;

import com.zenvivo.recognize.library.longSpeech.util.NetworkUtil;

import java.util.regex.Pattern;

public class AppUtils {

    /** 11 digits starting with 1 and a second digit from 3 to 9, as mainland mobile numbers are. */
    private static final Pattern MOBILE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isMobileNumber(String number) {
        return number != null && MOBILE_NUMBER.matcher(number).matches();
    }
}
