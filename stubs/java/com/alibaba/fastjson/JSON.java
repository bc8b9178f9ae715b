/*
 * Replacement for the fastjson 1.x entry class this app calls (with the renamed types
 * FastJSONObject and FastJSONArray): does the real parsing and writing through the served
 * fastjson2 library.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson2.JSONFactory;
import com.alibaba.fastjson2.JSONReader;

public abstract class JSON {

    /** null for null or empty text; FastJSONException when the text is no JSON object. */
    public static FastJSONObject parseObject(String text) {
        return parse(text, FastJSONObject.class);
    }

    /** null for null or empty text; FastJSONException when the text is no JSON array. */
    public static FastJSONArray parseArray(String text) {
        return parse(text, FastJSONArray.class);
    }

    /** The JSON object in a UTF-8 file; null when the file can't be read. */
    public static FastJSONObject parseObject(java.io.File file) {
        return parse(read(file), FastJSONObject.class);
    }

    /** The JSON array in a UTF-8 file; null when the file can't be read. */
    public static FastJSONArray parseArray(java.io.File file) {
        return parse(read(file), FastJSONArray.class);
    }

    private static String read(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public static String toJSONString(Object object) {
        return com.alibaba.fastjson2.JSON.toJSONString(object);
    }

    /** Every object and array read comes out as FastJSONObject / FastJSONArray. */
    private static <T> T parse(String text, Class<T> type) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        JSONReader.Context context = JSONFactory.createReadContext();
        context.setObjectSupplier(FastJSONObject::new);
        context.setArraySupplier(FastJSONArray::new);
        Object value;
        try {
            value = com.alibaba.fastjson2.JSON.parse(text, context);
        } catch (com.alibaba.fastjson2.JSONException e) {
            throw new FastJSONException(e.getMessage(), e);
        }
        if (value != null && !type.isInstance(value)) {
            throw new FastJSONException("can not cast to " + type.getSimpleName(), null);
        }
        return type.cast(value);
    }
}
