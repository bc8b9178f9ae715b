package com.fenlabex.utils;

/**
 * Build and server configuration.
 *
 * The API server, the long-poll channel, the web pages and the TURN relay are all reached on one
 * host and port, read on every call from the Java system properties {@code stubserver.host}
 * (default 127.0.0.1) and {@code stubserver.port} (default 8980): the replacement server on this
 * machine (stubserver.ApiServer reads the same port setting). Tests set the port to their
 * in-process server's.
 */
public class AVC {

	public enum CompileVersion {
		release, alpha, dev
	}

	public enum ReleaseType {
		normal
	}

	public static CompileVersion compile_version = CompileVersion.release;
	public static ReleaseType release_type = ReleaseType.normal;

	public static boolean enabled_write_log = false;
	public static boolean enabled_custom_sticker = true;
	// The channel is a plain socket to the local server; true would open it through TLS.
	public static boolean enabled_okhttp_client = false;
	public static boolean enabled_video_call = true;
	public static boolean enabled_show_webrtc_log = false;

	public static final String[] FACEBOOK_PERMISSIONS = { "email", "user_friends", "publish_actions" };

	private static final String HOST_PROPERTY = "stubserver.host";
	private static final String PORT_PROPERTY = "stubserver.port";
	private static final String DEFAULT_HOST = "127.0.0.1";
	private static final int DEFAULT_PORT = 8980;

	public static boolean isAlpha() {
		return compile_version == CompileVersion.alpha;
	}

	public static boolean isDev() {
		return compile_version == CompileVersion.dev;
	}

	/** Scheme, host and port, no trailing "/". */
	public static String getApiHost() {
		return "http://" + getChannelHost() + ":" + getChannelPort();
	}

	public static String getChannelHost() {
		return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
	}

	public static int getChannelPort() {
		try {
			return Integer.parseInt(System.getProperty(PORT_PROPERTY, "" + DEFAULT_PORT).trim());
		} catch (NumberFormatException e) {
			return DEFAULT_PORT;
		}
	}

	/** Web pages (e.g. "/callOut") are served by the same server. */
	public static String getHost() {
		return getApiHost();
	}

	/** Store page of a package; "%s" takes the package name. */
	public static String getRateUrl() {
		return "market://details?id=%s";
	}

	/** A resource path without a scheme is taken relative to the API host. */
	public static String redircetResourceUrl(String url) {
		if (url == null || url.contains("://")) {
			return url;
		}
		return getApiHost() + (url.startsWith("/") ? "" : "/") + url;
	}

	public static String localeTurnServer() {
		return "turn:" + getChannelHost() + ":3478";
	}

	public static String CenterTurnServer() {
		return "turn:" + getChannelHost() + ":3478";
	}
}
