package com.torvotra.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app with Robolectric as the Android host: MainActivity with the app's manifest,
 * resources and assets, through its real lifecycle. Prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        shadowOf(getMainLooper()).idle();
        MainActivity activity = controller.get();
        Bridge bridge = activity.getBridge();
        System.out.println("WebView loaded: " + bridge.getWebView().getUrl());
        System.out.println("Plugin TorvoTraNative: "
                + (bridge.getPlugin("TorvoTraNative") != null ? "registered" : "missing"));
        System.out.println("Activity: " + activity.getLifecycle().getCurrentState()
                + ", window focus " + activity.hasWindowFocus());
    }
}
