package com.tencent.mid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidInfo {
    String userId = null;
    String macAddress = null;
    String mid = "0";
    long timestamp = 0;

    static MidInfo fromJson(String s) {
        MidInfo midInfo = new MidInfo();
        if (MidUtils.isNotEmpty(s)) {
            try {
                JSONObject jSONObject = new JSONObject(s);
                if (!jSONObject.isNull("ui")) {
                    midInfo.userId = jSONObject.getString("ui");
                }
                if (!jSONObject.isNull("mc")) {
                    midInfo.macAddress = jSONObject.getString("mc");
                }
                if (!jSONObject.isNull("mid")) {
                    midInfo.mid = jSONObject.getString("mid");
                }
                if (!jSONObject.isNull("ts")) {
                    midInfo.timestamp = jSONObject.getLong("ts");
                }
            } catch (JSONException e) {
                Log.w("MID", e);
            }
        }
        return midInfo;
    }

    private JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            MidUtils.putJsonValue(jSONObject, "ui", this.userId);
            MidUtils.putJsonValue(jSONObject, "mc", this.macAddress);
            MidUtils.putJsonValue(jSONObject, "mid", this.mid);
            jSONObject.put("ts", this.timestamp);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return jSONObject;
    }

    public final String getMid() {
        return this.mid;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}
