package com.torvotra.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the page: starts MainActivity as the launcher does, posts the messages that the page's
 * JavaScript posts to Capacitor's androidBridge and reads the answers evaluated back into the
 * WebView.
 */
final class Page {
    final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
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
        for (int i = 0; i < 300; i++) {
            idle();
            String script = lastScript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                try {
                    JSONObject result = new JSONObject(script.substring(
                            script.indexOf('(') + 1, script.lastIndexOf(')')));
                    if (!result.getBoolean("success")) return result.getJSONObject("error");
                    return result.has("data") ? result.getJSONObject("data") : new JSONObject();
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No answer to call " + id);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
