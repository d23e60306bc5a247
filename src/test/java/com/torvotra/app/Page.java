/*
 * Builds MainActivity with window focus and talks to the TorvoTraNative plugin the way page
 * JavaScript does, through postMessage on the androidBridge interface. Answers come back as
 * JavaScript evaluated in the WebView, and the shadow remembers only the last one. run therefore
 * steps the main looper one task at a time and keeps each new evaluation in scripts, which answer
 * searches for the call's callback id. call is post followed by answer; tests that must act in
 * between use the two separately.
 */
package com.torvotra.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the page: starts MainActivity with window focus, as a device gives it, posts the messages
 * that the page's JavaScript posts to Capacitor's androidBridge and reads the answers evaluated
 * back into the WebView.
 */
final class Page {
    /**
     * setup runs create, start, postCreate, resume and visible; activity() reads controller.get()
     * each time, so tests see a recreated activity.
     */
    final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    final List<String> scripts = new ArrayList<>();
    private int callbackId;

    Page() {
        controller.windowFocusChanged(true);
        idle();
    }

    MainActivity activity() {
        return controller.get();
    }

    WebView webView() {
        return activity().getBridge().getWebView();
    }

    String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** Calls a TorvoTraNative method and returns the data it resolved with, or its error. */
    JSONObject call(String method, String options) {
        return answer(post(method, options));
    }

    String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"TorvoTraNative\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper, without moving its clock, until the call's answer is evaluated. */
    JSONObject answer(String id) {
        // Up to 1000 rounds with 10 ms sleeps, about 10 s, before the call counts as unanswered.
        for (int i = 0; i < 1000; i++) {
            run();
            // The newest script with the id wins, because a listener's id can be answered more
            // than once.
            String script = scripts.stream().filter(s -> s.contains("\"callbackId\":\"" + id + "\""))
                    .reduce((first, last) -> last).orElse(null);
            if (script != null) {
                try {
                    // The result JSON is the argument of the evaluated call, between its first '('
                    // and its last ')'.
                    JSONObject result = new JSONObject(script.substring(
                            script.indexOf('(') + 1, script.lastIndexOf(')')));
                    if (!result.getBoolean("success")) return result.getJSONObject("error");
                    return result.has("data") ? result.getJSONObject("data") : new JSONObject();
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
            sleep();
        }
        throw new AssertionError("No answer to call " + id);
    }

    /** Runs the main looper's due tasks one at a time, keeping each script evaluated. */
    void run() {
        ShadowLooper looper = shadowOf(getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = lastScript();
            // Each evaluation is a new string, so an event sent twice is kept twice.
            if (script != null && (scripts.isEmpty() || script != scripts.get(scripts.size() - 1))) {
                scripts.add(script);
            }
        }
    }

    /** Also waits for the ads SDK's initialization thread, then runs what it posted. */
    void settle() {
        do {
            // Sleeping first gives background threads time to post. The loop repeats while a
            // thread named torvotra-ads-init lives, and one last run then takes what that thread
            // posted as it ended.
            sleep();
            run();
        } while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("torvotra-ads-init")));
        run();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
