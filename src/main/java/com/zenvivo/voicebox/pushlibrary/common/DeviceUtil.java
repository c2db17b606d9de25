/*
 * Derives three device identifiers from the Android ID by passing it one, two or three times
 * through HashUtil.hash, then cutting and reshaping each result into two 15-character digit
 * strings and a colon-separated pseudo MAC address. getUuid joins the three and keeps the result
 * in a static field for the rest of the process. When the Android ID is missing or rejected, a
 * random 64-character string starting with feef takes its place.
 */
package com.zenvivo.voicebox.pushlibrary.common;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenvivo.voicebox.pushlibrary.config.PushManager;

/**
 * Device method util class.
 */

public class DeviceUtil {

    /**
     * Get Mac Address.
     */
    public static String getMacAddress(Context context) {
        String macAddress = "";
        macAddress = getFormattedMacAddress(context);
        return macAddress;
    }

    /**
     * Get primary device id.
     */
    public static String getPrimaryId(Context context) {
        return getPrimaryIdHash(context);
    }

    /**
     * Get secondary device id.
     */
    public static String getSecondaryId(Context context) {
        return getSecondaryIdHash(context);
    }

    /**
     * Get primaryIdHash .
     */
    public static String getPrimaryIdHash(Context context) {
        String sPrimaryHash = "";
        String sPrimaryRehash = rehashTimes(getAndroidId(context), 1);
        // Keeps the first 15 characters of one hash round, then turns the letters into digits
        // without changing the length.
        sPrimaryHash = sPrimaryRehash.substring(0, 15);
        sPrimaryHash = mapLettersToDigits(sPrimaryHash);
        return sPrimaryHash;
    }

    /**
     * Get secondaryIdHash.
     */
    public static String getSecondaryIdHash(Context context) {
        String sSecondaryHash = "";
        // Two hash rounds instead of one keep this value different from the primary id built from
        // the same Android ID.
        String sSecondaryRehash2 = rehashTimes(getAndroidId(context), 2);
        sSecondaryHash = sSecondaryRehash2.substring(0, 15);
        sSecondaryHash = mapLettersToDigits(sSecondaryHash);
        return sSecondaryHash;
    }

    /**
     * Get formattedMacAddress.
     */
    public static String getFormattedMacAddress(Context context) {
        // Three rounds give a third distinct value, whose first 12 characters become six
        // two-character groups.
        String sSecondaryRehash3 = rehashTimes(getAndroidId(context), 3);
        String sMacAddress = sSecondaryRehash3.substring(0, 12);

        int iStart = 0;
        int iEnd = 0;
        String sTemp = "";
        StringBuffer sBuffer = new StringBuffer("");
        for (int j = 0; j < 6; j++) {
            // The separator goes only before the second and later pairs, so "aabbccddeeff" becomes
            // "aa:bb:cc:dd:ee:ff" with no leading colon.
            if (sBuffer.length() > 0) {
                sBuffer.append(":");
            }
            iStart = j * 2;
            iEnd = iStart + 2;
            sTemp = sMacAddress.substring(iStart, iEnd);
            sBuffer.append(sTemp);
        }
        return sBuffer.toString();
    }

    /**
     * Hashes the string the given number of times (at least once).
     */
    public static String rehashTimes(String s, int rehashTimes) {
        if (s == null) {
            return null;
        }
        // A count of zero or below is raised to one, so input is always hashed at least once,
        // while a null input returns null before any hashing.
        if (rehashTimes <= 0) {
            rehashTimes = 1;
        }

        String rehashStr = s;
        // Each round hashes the previous round's output, so rehashTimes(s, 2) equals
        // hash(hash(s)).
        for (int i = 0; i < rehashTimes; i++) {
            rehashStr = HashUtil.hash(rehashStr);
        }
        return rehashStr;
    }

    /**
     * Maps each letter to a digit.
     */
    public static String mapLettersToDigits(String sMacAddress) {
        if (TextUtils.isEmpty(sMacAddress)) {
            return sMacAddress;
        } else {
            String sReturnStr = sMacAddress;
            // Lowering first means uppercase letters are mapped too, and characters outside a to z
            // are left as they are.
            sReturnStr = sReturnStr.toLowerCase();

            for (int i = 0; i <= 25; i++) {
                char c = (char) ('a' + i);
                if (sReturnStr.indexOf(String.valueOf(c)) > -1) {
                    // Spreads 26 letters over ten digits by dividing the letter index by 2.6 and
                    // truncating: 'a' (0) gives 0, 'f' (5) gives 1.92 so 1, 'z' (25) gives 9.6 so
                    // 9.
                    int temp = (int) (i / 2.6F);
                    char ct = (char) ('0' + temp);
                    // The replacement is always a digit, so a later pass never meets a letter
                    // added by an earlier one.
                    sReturnStr = sReturnStr.replaceAll(String.valueOf(c),
                            String.valueOf(ct));
                }
            }
            return sReturnStr;
        }
    }


    private static boolean isValidAndroidId(String androidId) {
        // Rejects null or empty IDs, one fixed value, the literal text null and anything shorter
        // than 15 characters.
        return !TextUtils.isEmpty(androidId)
                && !TextUtils.equals("9774d56d682e549c", androidId)
                // At least 15 digits long
                && !TextUtils.equals("null", androidId)
                && androidId.length() >= 15;
    }

    /**
     * get AndroidId.
     */
    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        String androidId = "";
        androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // The fallback is "feef" plus 60 random hex characters, 64 in all, drawn afresh on every
        // call.
        if (!isValidAndroidId(androidId)) {
            // use random string as resolving hardware id failed
            androidId = "feef" + generateRandomString(60);
        }
        return androidId;
    }


    private static String cachedDeviceId;


    /**
     * Synchronized so concurrent first calls compute and store the id one at a time, and an empty
     * cached value counts as not yet computed.
     */
    public static synchronized String getUuid() {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            // The 15-character primary id, the 15-character secondary id and the 17-character
            // pseudo MAC make 47 characters, each read through the context held by PushManager.
            String id = getPrimaryId(PushManager.getInstance().getContext()) + getSecondaryId(PushManager.getInstance().getContext()) + getMacAddress(PushManager.getInstance().getContext());
            if (isBlankString(id)) {
                id = getFormattedMacAddress(PushManager.getInstance().getContext());
            }
            // Colons become spaces and trim removes only the ends, so the five spaces inside the
            // MAC part stay in the cached id.
            id = id.replace(':', ' ').trim();
            cachedDeviceId = id;
        }
        return cachedDeviceId;
    }


    /**
     * Generates a random hex string with the given length.
     */
    public static String generateRandomString(int length) {
        if (length <= 0) {
            return "";
        }
        StringBuffer rst = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Math.random() * 2 truncates to 0 or 1, choosing a digit 0 to 9 or a letter a to f
            // with equal odds, so the output is lowercase hex.
            int d = (int) (Math.random() * 2);
            char ce = 0;
            switch (d) {
                case 0:
                    ce = (char) (Math.random() * 10 + '0');
                    break;
                case 1:
                    ce = (char) (Math.random() * 6 + 'a');
                    break;
                default:
                    break;
            }
            rst.append(ce);
        }
        return rst.toString();
    }


    public static boolean isBlankString(String string) {
        if (string == null || string.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }


}
