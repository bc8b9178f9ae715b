/*
 * Replacement for the JSON array type this app was written against: fastjson 1.x's JSONArray
 * (renamed FastJSONArray) with org.json-style length/put/opt methods. The list, the typed getters
 * and the writing are the served fastjson2 JSONArray's.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson2.JSONArray;

import java.util.Map;

public class FastJSONArray extends JSONArray {

    public static FastJSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }

    @Override
    public FastJSONObject getJSONObject(int index) {
        return FastJSONObject.toFast(super.getJSONObject(index));
    }

    public int length() {
        return size();
    }

    public FastJSONArray put(Object value) {
        add(value);
        return this;
    }

    public FastJSONArray put(int index, Object value) {
        set(index, value);
        return this;
    }

    /** 0 when index is out of range or holds no number. */
    public int optInt(int index) {
        return index >= 0 && index < size() && get(index) instanceof Number ? getIntValue(index) : 0;
    }

    /** null when index is out of range or holds no object. */
    public FastJSONObject optJSONObject(int index) {
        return index >= 0 && index < size() && get(index) instanceof Map ? getJSONObject(index) : null;
    }
}
