package com.fenlabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.fenlabex.receiver.SmsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The code screen's SMS rule: only while it waits, the first number of exactly four digits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsListenerTest {

    @Test
    public void takesTheFourDigitCodeOnlyWhileWaiting() {
        Application app = RuntimeEnvironment.getApplication();
        SmsListener listener = new SmsListener();

        SmsListener.setWaitingForSms(false);
        listener.onReceive(app, Device.smsIntent("Your code is 4821"));
        assertNull(SmsListener.getVerifierCode());

        SmsListener.setWaitingForSms(true);
        listener.onReceive(app, Device.smsIntent("Order 123456: your code is 4821"));
        assertEquals("4821", SmsListener.getVerifierCode());
        SmsListener.resetVerifierCode();
        SmsListener.setWaitingForSms(false);
    }
}
