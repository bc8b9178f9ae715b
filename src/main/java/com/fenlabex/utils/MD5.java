package com.fenlabex.utils;

import java.security.MessageDigest;

/**
 * MD5 digest of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
public class MD5 {

	public static String compute(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String mD5(String text) {
		return compute(text);
	}
}
