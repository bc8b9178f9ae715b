/*
 * Fixed string codes, one per invite source, kept as interface constants.
 */
package com.fenlabex.service;

public interface EINVITE_FROMTYPE {
    public static final String WRITE_EMAIL = "0";
    public static final String FACEBOOK = "1";
    public static final String GOOGLE = "2";
    public static final String YAHOO = "3";
    public static final String MOBILE = "10";
}
