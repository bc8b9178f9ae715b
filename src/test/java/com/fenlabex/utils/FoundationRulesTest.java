package com.fenlabex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules the other parts rest on: the password digest sent to the server and the server address. */
public class FoundationRulesTest {

	@Test
	public void md5IsLowercaseHexOfUtf8() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.compute("abc"));
	}

	@Test
	public void serverAddressComesFromTheSetting() {
		System.setProperty("stubserver.port", "40123");
		try {
			assertEquals("http://127.0.0.1:40123", AVC.getApiHost());
			assertEquals(40123, AVC.getChannelPort());
			assertEquals("http://127.0.0.1:40123/img/a.jpg", AVC.redircetResourceUrl("/img/a.jpg"));
		} finally {
			System.clearProperty("stubserver.port");
		}
	}
}
