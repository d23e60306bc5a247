/*
 * Hosts the Capacitor web game and keeps it usable through WebView renderer crashes, back presses
 * and focus changes. Back presses are offered to the page as a cancelable event before the task is
 * sent to the background. Focus and resume are forwarded to TorvoTraPlugin.onWindowFocused, and
 * pauses are announced to the page as an event. After a renderer crash the dead WebView is removed
 * and the activity is recreated at most once per 30 s, with the last restart time kept in instance
 * state so the limit holds across recreation.
 */
package com.torvotra.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

public final class MainActivity extends BridgeActivity {
    private static final String LAST_RENDER_RESTART = "torvotra.lastRenderRestart";
    private static final long BACK_RESPONSE_TIMEOUT = 2000L;
    private static final long RENDER_RESTART_INTERVAL = 30000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable backFallback = this::leaveIfResumed;
    private final Runnable foregroundAfterResume = this::notifyForeground;
    private boolean rendererGone;
    private int backRequest;
    /**
     * Starting one interval in the past lets the first crash restart at once: now - (-30000) >=
     * 30000 for any non-negative now.
     */
    private long lastRendererRestart = -RENDER_RESTART_INTERVAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        registerPlugin(TorvoTraPlugin.class);
        // Restored so the restart limit still holds after recreate() builds a new instance.
        if (savedInstanceState != null) {
            lastRendererRestart = savedInstanceState.getLong(
                    LAST_RENDER_RESTART, lastRendererRestart);
        }
        // The WebView receives recoverRenderer's result as its answer to the crash.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail detail) {
                return recoverRenderer(view);
            }
        });
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        hideSystemBars();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dispatchBack();
            }
        });
    }

    // The page may cancel the back event; without an answer in time the app goes to the background.
    private void dispatchBack() {
        if (bridge == null || rendererGone) {
            moveTaskToBack(true);
            return;
        }

        // Each press gets a new id, so an answer to an earlier, superseded press is ignored.
        int requestId = ++backRequest;
        main.removeCallbacks(backFallback);
        main.postDelayed(backFallback, BACK_RESPONSE_TIMEOUT);
        bridge.eval(
                "window.dispatchEvent(new Event('torvotra:back', { cancelable: true }))",
                result -> {
                    if (requestId != backRequest) return;
                    main.removeCallbacks(backFallback);
                    // dispatchEvent returns false only when a listener called preventDefault on
                    // the cancelable event; any other result, including null, leaves.
                    if (!"false".equals(result)) leaveIfResumed();
                });
    }

    private void leaveIfResumed() {
        // The page's answer and the timeout both go through here, so the task moves back only
        // while the activity is resumed.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) notifyForeground();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted so the check runs after resume has finished; without focus, notifyForeground
        // returns early and onWindowFocusChanged calls it later.
        main.post(foregroundAfterResume);
    }

    private void notifyForeground() {
        if (!hasWindowFocus()) return;
        // The bars are hidden again on every return to the foreground, because the swipe behaviour
        // set below lets them reappear.
        hideSystemBars();
        if (bridge == null || rendererGone) return;
        // The plugin is looked up by its registered name, and only a TorvoTraPlugin instance is
        // notified.
        PluginHandle handle = bridge.getPlugin("TorvoTraNative");
        if (handle == null) return;
        Plugin plugin = handle.getInstance();
        if (plugin instanceof TorvoTraPlugin) {
            ((TorvoTraPlugin) plugin).onWindowFocused();
        }
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onPause() {
        // Bumping backRequest makes a page answer that arrives after the pause a no-op.
        backRequest++;
        main.removeCallbacks(backFallback);
        main.removeCallbacks(foregroundAfterResume);
        if (bridge != null && !rendererGone) {
            bridge.triggerWindowJSEvent("torvotra:pause");
        }
        super.onPause();
    }

    // Restarts automatically at most once per interval; otherwise offers a manual restart button.
    private boolean recoverRenderer(WebView view) {
        // Returning true tells the WebView the crash was handled, so the process is kept alive;
        // later calls for the same crash return at once.
        if (rendererGone) return true;
        rendererGone = true;
        ViewParent parent = view.getParent();
        // The crashed WebView is detached and destroyed before any replacement is created.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        view.destroy();

        long now = SystemClock.elapsedRealtime();
        // Example: last restart at 80 s and a crash at 100 s gives 20 s < 30 s, so the button is
        // shown instead of restarting again.
        if (now - lastRendererRestart >= RENDER_RESTART_INTERVAL) {
            lastRendererRestart = now;
            // Posted so recreate runs after the WebView callback returns, and skipped if the
            // activity is already closing.
            main.post(() -> {
                if (!isFinishing() && !isDestroyed()) recreate();
            });
            return true;
        }

        Button restart = new Button(this);
        restart.setText(R.string.restart_game_view);
        restart.setOnClickListener(ignored -> {
            // A manual restart also records its time, so a crash right after it shows the button
            // again instead of restarting.
            lastRendererRestart = SystemClock.elapsedRealtime();
            recreate();
        });
        FrameLayout container = new FrameLayout(this);
        container.addView(restart, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(container);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(LAST_RENDER_RESTART, lastRendererRestart);
    }

    @Override
    public void onDetachedFromWindow() {
        // The inherited detach handling runs only while the WebView is intact and is skipped once
        // recoverRenderer has destroyed it.
        if (!rendererGone) super.onDetachedFromWindow();
    }
}
