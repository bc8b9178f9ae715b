/*
 * Replacement for the JSON object type this app was written against: fastjson 1.x's JSONObject
 * (renamed FastJSONObject) with org.json-style has/opt* methods. The map, the typed getters and
 * the writing are the served fastjson2 JSONObject's; nested objects and arrays come back as
 * FastJSONObject / FastJSONArray.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

public class FastJSONObject extends JSONObject {

    public static FastJSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }

    public static FastJSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }

    /** A fastjson2 object or array from a conversion comes back as the app's type. */
    static FastJSONObject toFast(JSONObject o) {
        if (o == null || o instanceof FastJSONObject) {
            return (FastJSONObject) o;
        }
        FastJSONObject fast = new FastJSONObject();
        fast.putAll(o);
        return fast;
    }

    static FastJSONArray toFast(JSONArray a) {
        if (a == null || a instanceof FastJSONArray) {
            return (FastJSONArray) a;
        }
        FastJSONArray fast = new FastJSONArray();
        fast.addAll(a);
        return fast;
    }

    @Override
    public FastJSONObject getJSONObject(String key) {
        return toFast(super.getJSONObject(key));
    }

    @Override
    public FastJSONArray getJSONArray(String key) {
        return toFast(super.getJSONArray(key));
    }

    public int length() {
        return size();
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    /** null when the key is missing or holds no object. */
    public FastJSONObject optJSONObject(String key) {
        return get(key) instanceof Map ? getJSONObject(key) : null;
    }

    public FastJSONArray optJSONArray(String key) {
        return get(key) instanceof List ? getJSONArray(key) : null;
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String fallback) {
        return get(key) == null ? fallback : getString(key);
    }

    /** The opt* numbers and flags give 0 / false for a missing key or a value of another kind. */
    public int optInt(String key) {
        try {
            return getIntValue(key);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public long optLong(String key) {
        try {
            return getLongValue(key);
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public boolean optBoolean(String key) {
        try {
            return getBooleanValue(key);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
