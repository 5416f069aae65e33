/*
 * Null-tolerant JSONObject readers. Each returns a default (null for strings, 0 for ints) when the
 * object is null, lacks the key, or the value cannot be converted; in the last case the exception
 * is printed first.
 */
package com.obnevo.simplus.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String getJsonString(JSONObject json, String key) {
        String result = null;
        if (json != null && json.has(key)) {
            try {
                result = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int getJsonInt(JSONObject json, String key) {
        int result = 0;
        if (json != null && json.has(key)) {
            try {
                result = json.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
