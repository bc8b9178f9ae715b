package com.fenlabex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives SMS_RECEIVED. While a code screen waits, the first four-digit number in an incoming SMS
 * is kept as the verifier code and BroadcastId.SmsReceived is sent.
 */
public class SmsListener extends BroadcastReceiver {
	private static final Pattern CODE = Pattern.compile("(?<![0-9])[0-9]{4}(?![0-9])");

	private static volatile boolean sWaitingForSms;
	private static volatile String sVerifierCode;

	public static void setWaitingForSms(boolean waiting) {
		sWaitingForSms = waiting;
	}

	public static void resetVerifierCode() {
		sVerifierCode = null;
	}

	public static String getVerifierCode() {
		return sVerifierCode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!sWaitingForSms) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null) {
			return;
		}
		for (SmsMessage message : messages) {
			String body = message == null ? null : message.getMessageBody();
			Matcher m = CODE.matcher(body == null ? "" : body);
			if (m.find()) {
				sVerifierCode = m.group();
				BroadcastCenter.getInstance().send(BroadcastId.SmsReceived);
				return;
			}
		}
	}
}
