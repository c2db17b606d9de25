/*
 * Pulls one named field out of a JSON object given as text or bytes. When parsing fails, it prints
 * the stack trace and returns 0 or an empty string.
 */
package com.zenvivo.recognize.library.longSpeech.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static int getIntFromBytes(byte[] buffer, String name) {
        // new String(buffer) decodes with the platform default charset.
        return getIntFromJson(new String(buffer), name);
    }

    public static String getStringFromBytes(byte[] buffer, String name) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(new String(buffer));
            result = jsonObject.getString(name);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getIntFromJson(String content, String name) {
        int result = 0;
        try {
            JSONObject jsonObject = new JSONObject(content);
            // The field is read as a string and then parsed, so both 5 and "5" yield 5, while
            // "5.0" falls back to 0.
            result = Integer.parseInt(jsonObject.getString(name));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

}
