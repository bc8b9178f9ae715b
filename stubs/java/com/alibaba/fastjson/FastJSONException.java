/*
 * Replacement for fastjson 1.x's JSONException (renamed FastJSONException in this app): unchecked,
 * thrown by JSON.parseObject / parseArray when the text is no valid JSON.
 */
package com.alibaba.fastjson;

public class FastJSONException extends RuntimeException {

    public FastJSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
