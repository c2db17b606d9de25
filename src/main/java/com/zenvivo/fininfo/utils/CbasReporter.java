/*
 * Reports analytics events. Each call logs the event's fields as multi-line text, then posts the
 * same fields to a stats service through StatsApi, and the response is only logged. reportEvent
 * also sends a target id prefixed with "xxvid_"; reportSimpleEvent sends none. Both take the user
 * id from getUserId and the device id from VoicePrefs.
 */
package com.zenvivo.fininfo.utils;

import android.os.Build;
import android.util.Log;

import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.network.StatsApi;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.prefs.VoicePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CbasReporter {

    private static final String TAG = CbasReporter.class.getSimpleName();

    /**
     * targetId is sent as "xxvid_" + targetId, so a null becomes "xxvid_null"; openTime passes
     * through unchanged.
     */
    public static void reportEvent(String statId, long openTime, String targetId) {
        // Resolved once per event and used for both the log text and the request.
        String userId = getUserId();

        StringBuilder stringBuilder = new StringBuilder();
        // The timestamp is whole seconds, e.g. 5,500 ms gives 5. It is read again for the request,
        // so the logged and sent values can differ by a second.
        stringBuilder.append("cbas: \n")
                .append("id = ").append(statId).append("\n")
                .append("ld = ").append("xx").append("\n")
                .append("ts = ").append(System.currentTimeMillis() / 1000).append("\n")
                .append("app_ver = ").append("2.2.0").append("\n")
                .append("xx_userid = ").append(userId).append("\n")
                .append("operator = ").append("android" + Build.VERSION.RELEASE).append("\n")
                .append("platform = ").append("gphone").append("\n")
                .append("device_id = ").append(VoicePrefs.getInstance().getDeviceId()).append("\n")
                .append("device = ").append(Build.MODEL).append("\n")
                .append("packagename = ").append("com.zenvivo.fininfo").append("\n")
                .append("targid = ").append("xxvid_" + targetId).append("\n")
                .append("opentime = ").append(openTime);
        HxLog.infoWithTag("xx_cbas", stringBuilder.toString());
        // A service is created per call, and the request's fields follow the logged ones in order.
        // "android" plus the release string fills the operator field, e.g. "android9".
        ApiFactory.createService("https://stats.example/", StatsApi.class)
                .reportStatWithTarget(statId, "xx",
                        System.currentTimeMillis() / 1000, "2.2.0", userId,
                        "android" + android.os.Build.VERSION.RELEASE, "gphone",
                        VoicePrefs.getInstance().getDeviceId(),
                        Build.MODEL, "com.zenvivo.fininfo",
                        "xxvid_" + targetId, openTime)
                .enqueue(new Callback<ResponseEntity<String>>() {
                    @Override
                    public void onResponse(Call<ResponseEntity<String>> call,
                            Response<ResponseEntity<String>> response) {
                        // Success here means an HTTP 2xx status only; the ResponseEntity body is
                        // not inspected.
                        Log.d(TAG, "onResponse: is Successful = " + response.isSuccessful());
                    }

                    @Override
                    public void onFailure(Call<ResponseEntity<String>> call, Throwable t) {
                        // Failures are logged and dropped, with no retry.
                        Log.e(TAG, "onFailure: msg = " + t.getMessage());
                    }
                });
    }

    private static String getUserId() {
        String userId = UserPrefs.getInstance().getUserId();
        // A stored id of "-1" is replaced by "visitor_" plus the device id, so "-1" itself is
        // never reported.
        if (userId.equals("-1")) {
            userId = "visitor_" + VoicePrefs.getInstance().getDeviceId();
        }
        return userId;
    }

    /**
     * Same as reportEvent but without the targid field.
     */
    public static void reportSimpleEvent(String statId, long openTime) {
        String userId = getUserId();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("cbas: \n")
                .append("id = ").append(statId).append("\n")
                .append("ld = ").append("xx").append("\n")
                .append("ts = ").append(System.currentTimeMillis() / 1000).append("\n")
                .append("app_ver = ").append("2.2.0").append("\n")
                .append("xx_userid = ").append(userId).append("\n")
                .append("operator = ").append("android" + Build.VERSION.RELEASE).append("\n")
                .append("platform = ").append("gphone").append("\n")
                .append("device_id = ").append(VoicePrefs.getInstance().getDeviceId()).append("\n")
                .append("device = ").append(Build.MODEL).append("\n")
                .append("packagename = ").append("com.zenvivo.fininfo").append("\n")
                .append("opentime = ").append(openTime);
        HxLog.infoWithTag("xx_cbas", stringBuilder.toString());
        // Uses reportStat, whose argument list is reportStatWithTarget's minus the target id.
        ApiFactory.createService("https://stats.example/", StatsApi.class)
                .reportStat(statId, "xx",
                        System.currentTimeMillis() / 1000, "2.2.0", userId,
                        "android" + android.os.Build.VERSION.RELEASE, "gphone",
                        VoicePrefs.getInstance().getDeviceId(),
                        Build.MODEL, "com.zenvivo.fininfo", openTime)
                .enqueue(new Callback<ResponseEntity<String>>() {
                    @Override
                    public void onResponse(Call<ResponseEntity<String>> call,
                            Response<ResponseEntity<String>> response) {
                        Log.d(TAG, "onResponse: is Successful = " + response.isSuccessful());
                    }

                    @Override
                    public void onFailure(Call<ResponseEntity<String>> call, Throwable t) {
                        Log.e(TAG, "onFailure: msg = " + t.getMessage());
                    }
                });
    }
}
