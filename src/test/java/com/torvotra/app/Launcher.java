/*
 * Runs its own start test through JUnitCore from main, so the app can be brought up under
 * Robolectric from a plain entry point. The test builds MainActivity through Page and prints the
 * WebView URL, whether the plugin is registered, the lifecycle state and the window focus.
 */
package com.torvotra.app;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as the Android host: MainActivity with the app's manifest,
 * resources and assets, through its real lifecycle. Prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only if the start test passed, with failure traces printed above
        // it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = new Page().activity();
        Bridge bridge = activity.getBridge();
        System.out.println("WebView loaded: " + bridge.getWebView().getUrl());
        System.out.println("Plugin TorvoTraNative: "
                + (bridge.getPlugin("TorvoTraNative") != null ? "registered" : "missing"));
        System.out.println("Activity: " + activity.getLifecycle().getCurrentState()
                + ", window focus " + activity.hasWindowFocus());
    }
}
