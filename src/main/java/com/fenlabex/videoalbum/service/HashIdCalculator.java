package com.fenlabex.videoalbum.service;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Hash ids of media files: 32 hex digits of MD5 over the file (or over its metadata) followed by
 * the owner's uid as 16 hex digits, which VideoAlbumMetaData.parseHashId2UidHex reads back.
 */
public class HashIdCalculator {

	/** MD5 of the file's bytes; of the path itself when the file can't be read. */
	public static String calculateHashId(String path, String uid) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return toHex(md.digest()) + uidHex(uid);
		} catch (Exception e) {
			return md5(path) + uidHex(uid);
		}
	}

	public static String calculateHashId(long takenTime, int type, long size, int width, int height,
			double latitude, double longitude, int transpose, String uid) {
		return md5(takenTime + "_" + type + "_" + size + "_" + width + "_" + height + "_" + latitude + "_"
				+ longitude + "_" + transpose) + uidHex(uid);
	}

	private static String uidHex(String uid) {
		long id = 0;
		try {
			id = Long.parseLong(uid);
		} catch (Exception e) {
		}
		return String.format("%016x", id);
	}

	private static String md5(String s) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
