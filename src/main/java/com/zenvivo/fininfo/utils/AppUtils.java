/*
 * Small static helpers: a network check handed to NetworkUtil, dp-to-pixel rounding, a
 * mobile-number check that treats null as false, and a WAV header builder for raw 16 kHz mono
 * 16-bit PCM.
 */
package com.zenvivo.fininfo.utils;

import android.content.Context;

import com.zenvivo.recognize.library.longSpeech.util.NetworkUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Pattern;

public class AppUtils {

    /** 11 digits starting with 1 and a second digit from 3 to 9, as mainland mobile numbers are. */
    private static final Pattern MOBILE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest instead of down, e.g. 10 dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isMobileNumber(String number) {
        return number != null && MOBILE_NUMBER.matcher(number).matches();
    }

    /** The 44-byte WAV header for pcmLen bytes of 16 kHz mono 16-bit PCM. */
    public static byte[] buildWavHeader(int pcmLen) {
        int sampleRate = 16000;
        // Little-endian as WAV requires; the RIFF size is pcmLen + 36 (the 44-byte header minus
        // its first 8 bytes) and the byte rate is 16000 × 2 = 32000, e.g. 32000 PCM bytes give a
        // RIFF size of 32036.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(pcmLen + 36).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcmLen)
                .array();
    }
}
