package com.fenlabex.call;

import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.view.DigiApplication;
import com.global.context.helper.GlobalContextHelper;

/**
 * The app on a phone with an ARMv7 CPU with NEON, the only kind that makes free calls: while the
 * app's call manager is made (it decides there, once, whether the phone can call), the device's
 * os.arch says so, and the cpu_features stand-in reports the CPU from it. Before and after,
 * os.arch names the machine the tests run on, which Robolectric's own native graphics need.
 */
public class ArmPhone extends DigiApplication {
    @Override
    public void onCreate() {
        GlobalContextHelper.getSingleton().setContext(this);
        String host = System.getProperty("os.arch");
        System.setProperty("os.arch", "armv7l");
        try {
            WebRTCManager.getSingleton();
        } finally {
            System.setProperty("os.arch", host);
        }
        super.onCreate();
    }
}
