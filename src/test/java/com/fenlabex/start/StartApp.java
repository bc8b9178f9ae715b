package com.fenlabex.start;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (not a test): the replacement server, then the app as Android starts it,
 * the Application of the manifest and its MAIN/LAUNCHER activity, under Robolectric. Each screen
 * shown is saved as target/start/NN-Screen.png and its texts are printed.
 *
 * mvn -o -q test -Dtest=StartApp -DfailIfNoTests=false -Dtest.output.toFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static boolean ownServer;

    /** Before the Application is made, so that the app's first requests find the server. */
    @BeforeClass
    public static void server() throws Exception {
        ownServer = Device.useServer() != null;
    }

    @Test
    public void start() throws Exception {
        System.out.println("server: " + (ownServer ? "started in this process on port " : "the one running on port ")
                + System.getProperty("stubserver.port", "8980"));
        Device device = new Device();
        device.onScreen(StartApp::show);
        device.launch();
    }

    private static void show(int n, Activity screen) {
        View root = screen.getWindow().getDecorView();
        String name = String.format("%02d-%s", n, screen.getClass().getSimpleName());
        File dir = new File("target/start");
        dir.mkdirs();
        try {
            Device.savePng(root, new File(dir, name + ".png").getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("screen " + name + " (target/start/" + name + ".png):");
        for (String text : Device.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
