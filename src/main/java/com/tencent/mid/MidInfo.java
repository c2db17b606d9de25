/*
 * Holds one device identifier record (user id, MAC address, mid string and timestamp) and converts
 * it to and from JSON using the short keys "ui", "mc", "mid" and "ts". toString produces that JSON
 * text, which MidStore encodes before persisting, and fromJson rebuilds a record from the decoded
 * text.
 */
package com.tencent.mid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidInfo {
    String userId = null;
    String macAddress = null;
    /**
     * Default when no stored value supplies a mid.
     */
    String mid = "0";
    long timestamp = 0;

    /**
     * Missing or JSON-null keys keep their defaults. Malformed text is logged, and the record
     * keeps any fields read before the failure, so this never returns null: for example, an empty
     * string gives mid "0" and timestamp 0.
     */
    static MidInfo fromJson(String s) {
        MidInfo midInfo = new MidInfo();
        if (MidUtils.isNotEmpty(s)) {
            try {
                JSONObject json = new JSONObject(s);
                if (!json.isNull("ui")) {
                    midInfo.userId = json.getString("ui");
                }
                if (!json.isNull("mc")) {
                    midInfo.macAddress = json.getString("mc");
                }
                if (!json.isNull("mid")) {
                    midInfo.mid = json.getString("mid");
                }
                if (!json.isNull("ts")) {
                    midInfo.timestamp = json.getLong("ts");
                }
            } catch (JSONException e) {
                Log.w("MID", e);
            }
        }
        return midInfo;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            MidUtils.putJsonValue(json, "ui", this.userId);
            MidUtils.putJsonValue(json, "mc", this.macAddress);
            MidUtils.putJsonValue(json, "mid", this.mid);
            json.put("ts", this.timestamp);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return json;
    }

    public final String getMid() {
        return this.mid;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}
