/*
 * Exercises MainActivity's lifecycle through Page: launch, the Back handshake with the page, pause
 * and resume, window focus, renderer crashes, exitApp and destroy. For Back, the test takes the
 * ValueCallback of the dispatch script that Robolectric recorded and answers it as the page would.
 * It then moves the main looper's clock to see whether the task moved back. Renderer crashes are
 * made by calling the WebView client's onRenderProcessGone directly.
 */
package com.torvotra.app;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Launch, Back, pause, foreground, renderer crash, exitApp and teardown through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Page page;

    @Before
    public void launch() {
        page = new Page();
    }

    @Test
    public void launchLoadsTheGameWithThePluginAndBackRegistered() {
        assertEquals("https://localhost", page.webView().getUrl());
        assertNotNull(page.activity().getBridge().getPlugin("TorvoTraNative"));
        assertTrue(page.activity().getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void backStaysWhenThePageCancelsAndLeavesWithoutAnAnswer() {
        MainActivity activity = page.activity();
        ValueCallback<String> answer = pressBack();
        assertTrue(page.lastScript().contains("'torvotra:back', { cancelable: true }"));
        // dispatchEvent returns false when a listener cancels, so this answer plays a page that
        // handled Back itself; three seconds later the task must still be in front.
        answer.onReceiveValue("false");
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Left unanswered, Back still moves the task, but only once 2 s have passed and not at 1.9
        // s.
        pressBack();
        ShadowLooper.idleMainLooper(1900, MILLISECONDS);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pauseSendsTheEventAndVoidsAPendingBack() {
        ValueCallback<String> answer = pressBack();
        page.controller.pause();
        // The app's event is evaluated first, then Capacitor's own pause event.
        shadowOf(getMainLooper()).runOneTask();
        assertTrue(page.lastScript().contains("triggerEvent(\"torvotra:pause\", \"window\")"));
        // After resume, a late true, which would let Back go ahead, must not move the task,
        // because the pause voided that request.
        page.controller.resume();
        answer.onReceiveValue("true");
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertFalse(shadowOf(page.activity()).isTaskMovedToBack());
    }

    @Test
    public void focusReachesThePluginWhichRetriesTheDeferredConsentRequest() throws JSONException {
        page.controller.windowFocusChanged(false);
        // Without window focus the consent request is deferred, so the answer is false.
        assertFalse(page.call("prepareAds", "{}").getBoolean("privacyRequired"));
        page.controller.windowFocusChanged(true);
        // idle runs the retried update and form that the focus change should start.
        Page.idle();
        assertTrue(page.call("showPrivacyOptions", "{}").getBoolean("privacyRequired"));
    }

    @Test
    public void rendererCrashRecreatesOnceThenOffersARestartButton() {
        MainActivity first = page.activity();
        // The first crash recreates the activity; returning true tells WebView the loss was
        // handled.
        assertTrue(crashRenderer());
        Page.idle();
        MainActivity second = page.activity();
        assertNotSame(first, second);

        // A second crash keeps the activity and shows a restart view in its place.
        assertTrue(crashRenderer());
        Page.idle();
        assertEquals(second, page.activity());
        ViewGroup content = second.findViewById(android.R.id.content);
        // The button is found by position, as the first child of the content view's first child.
        Button restart = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(second.getString(R.string.restart_game_view), restart.getText().toString());
        // With the renderer gone no page can answer Back, so the task moves back at once.
        second.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(second).isTaskMovedToBack());
        restart.performClick();
        Page.idle();
        assertNotSame(second, page.activity());
    }

    @Test
    public void exitAppResolvesAndMovesTheTaskBack() {
        page.call("exitApp", "{}");
        assertTrue(shadowOf(page.activity()).isTaskMovedToBack());
    }

    @Test
    public void destroyResolvesAPendingConsentRequestWithFalse() throws Exception {
        String id = page.post("prepareAds", "{}");
        // The call reaches the main looper from another thread, so this polls up to 1000 times at
        // 10 ms until a task is queued.
        for (int i = 0; i < 1000 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // Runs prepare only; the consent information update is still pending.
        shadowOf(getMainLooper()).runOneTask();
        // Tearing down mid-request must resolve the call with false and unregister every network
        // callback.
        page.controller.pause().stop().destroy();
        assertFalse(page.answer(id).getBoolean("privacyRequired"));
        assertTrue(shadowOf(page.activity().getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().isEmpty());
    }

    private ValueCallback<String> pressBack() {
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        Page.idle();
        // The last evaluation is the Back dispatch; its callback is where the page's answer goes.
        return shadowOf(page.webView()).getLastEvaluatedJavascriptCallback();
    }

    private boolean crashRenderer() {
        WebView webView = page.webView();
        // Returns the client's answer, which tells whether it claims the crash as handled.
        return shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);
    }
}
