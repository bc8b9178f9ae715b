package com.fenlabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules the other parts rest on: the password digest sent to the server, the server address and
 * the checks of the login and register screens.
 */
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

	@Test
	public void emailIsTrimmedAndNeedsADottedDomain() {
		assertTrue(Utils.isValidEmail(" a.b@mail.co "));
		assertFalse(Utils.isValidEmail("a@mail"));
		assertFalse(Utils.isValidEmail(null));
	}

	@Test
	public void passwordHasSixToSixteenCharacters() {
		assertTrue(Utils.isValidPassword("123456") && Utils.isValidPassword("1234567890123456"));
		assertFalse(Utils.isValidPassword("12345") || Utils.isValidPassword("12345678901234567"));
	}

	@Test
	public void mobileNumberNeedsAPossibleLengthForItsCountryCode() {
		// As Register joins them: the country code with its "+", then the number as typed.
		assertTrue(Utils.isValidMobileNumber("+86" + "138 0013-8000"));
		assertFalse(Utils.isValidMobileNumber("+86" + "1380"));
		assertFalse(Utils.isValidMobileNumber("+86" + "138x0013800"));
	}
}
