/*
 * Runs a consent-then-ads pipeline for full-screen interstitial ads on the main thread. prepare
 * gets user consent through the User Messaging Platform. finishConsent then calls preload, which
 * initializes the Mobile Ads SDK and loads one ad. show presents that ad and reports through a
 * callback whether it appeared. Each asynchronous step pairs a generation counter or callback
 * identity with a posted timeout, so late or missing callbacks cannot leave a request stuck, and
 * failures reschedule themselves with doubling delays. Consent and display start only while the
 * activity is resumed, focused and not in gameplay, so focus and gameplay changes drive the
 * retries; destroy cancels pending work and answers outstanding callbacks.
 */
package com.torvotra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.function.Consumer;

final class Interstitials {
    private static final long LOAD_TIMEOUT = 30000L;
    private static final long INITIALIZE_TIMEOUT = 45000L;
    private static final long CONSENT_TIMEOUT = 30000L;
    /**
     * Minimum gap between shown ads, counted from the moment an ad actually appears.
     */
    private static final long DISPLAY_INTERVAL = 90000L;
    /**
     * 3,300,000 ms is 55 minutes; a loaded ad older than that is dropped before use and loaded
     * again.
     */
    private static final long MAX_AD_AGE = 3300000L;
    private static final long RELOAD_DELAY = 15000L;
    /**
     * Ad-load and consent retry delays both start at RELOAD_DELAY and double up to this cap: 15 s,
     * 30 s, 60 s, 120 s, 120 s.
     */
    private static final long MAX_RELOAD_DELAY = 2L * 60L * 1000L;
    private static final long FOCUS_SETTLE_DELAY = 500L;
    /**
     * After this long, an ad or consent form whose closing callback never came is treated as
     * closed, once the activity has the foreground again.
     */
    private static final long FULLSCREEN_CHECK_DELAY = 8000L;
    /**
     * Static, so every instance shares the gap between ads and it survives activity recreation
     * within the same process.
     */
    private static long nextDisplayAt;

    private final AppCompatActivity activity;
    private final Consumer<Boolean> privacyChanged;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These Runnables are fields so each one can be removed from the handler with removeCallbacks
     * before it is posted again.
     */
    private final Runnable displayCheck = this::recoverDisplay;
    private final Runnable preloadRetry = this::preload;
    private final Runnable loadTimeout = this::delayRetry;
    private final Runnable initializeTimeout = this::expireInitialization;
    private final Runnable consentTimeout = this::expireConsent;
    private final Runnable consentRetry = this::retryConsent;
    private final Runnable consentFormCheck = this::recoverConsentForm;
    private final ConnectivityManager connectivity;
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // When the default network returns after a loss, the consent backoff is cleared so the
            // retry runs at once; the retry is posted in every case, and requestConsent decides
            // whether to act.
            if (waitingForNetwork) retryConsentAt = 0;
            main.post(consentRetry);
        }

        @Override
        public void onLost(Network network) {
            waitingForNetwork = true;
        }
    };
    /**
     * True only if callback registration succeeded; otherwise requestConsent polls every
     * RELOAD_DELAY while offline, and destroy skips unregistering.
     */
    private boolean observingNetwork;
    private boolean waitingForNetwork;
    private long consentRetryDelay = RELOAD_DELAY;

    private InterstitialAd ready;
    private Consumer<Boolean> consentFinished;
    private Consumer<Boolean> displayFinished;
    private boolean loading;
    private boolean preloadRequested;
    private boolean initializing;
    private boolean initialized;
    /**
     * While true, requestConsent does nothing; it holds whether the latest consent attempt
     * completed.
     */
    private boolean consentCurrent;
    private boolean consentFormPending;
    /**
     * Set when a consent form vanished without reporting back; it blocks ad requests until a later
     * consent attempt completes.
     */
    private boolean consentRecoveryRequired;
    private boolean adShown;
    private boolean gameplayActive;
    private boolean destroyed;
    private boolean reportedPrivacyRequired;
    // Generation counters let late callbacks from superseded requests be ignored.
    private int loadGeneration;
    private int consentGeneration;
    private int initializeGeneration;
    private long reloadDelay = RELOAD_DELAY;
    private long retryLoadAt;
    private long retryConsentAt;
    private long readySince;
    private ConsentInformation consent;

    Interstitials(AppCompatActivity activity, Consumer<Boolean> privacyChanged) {
        this.activity = activity;
        this.privacyChanged = privacyChanged;
        connectivity = activity.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            try {
                connectivity.registerDefaultNetworkCallback(networkCallback, main);
                observingNetwork = true;
            } catch (RuntimeException ignored) {}
        }
    }

    void setGameplayActive(boolean active) {
        if (gameplayActive == active) return;
        gameplayActive = active;
        // Gameplay makes canPresent false, so consent that was skipped during play is retried as
        // soon as play ends.
        if (!active) retryConsent();
    }

    /**
     * Regaining focus may mean an ad or consent form closed without its callback; after
     * FOCUS_SETTLE_DELAY the check treats it as closed only if the activity is still focused and
     * resumed.
     */
    void onWindowFocused() {
        if (displayFinished != null) {
            main.removeCallbacks(displayCheck);
            main.postDelayed(displayCheck, FOCUS_SETTLE_DELAY);
        }
        if (consentFormPending) {
            main.removeCallbacks(consentFormCheck);
            main.postDelayed(consentFormCheck, FOCUS_SETTLE_DELAY);
        }
        retryConsent();
    }

    /**
     * startupFinished receives whether privacy options are required: at once when no consent
     * request starts, otherwise later from finishConsent. preloadRequested lets later retries run
     * prepare again.
     */
    void prepare(Consumer<Boolean> startupFinished) {
        preloadRequested = true;
        if (!requestConsent(startupFinished)) {
            preload();
            startupFinished.accept(privacyRequired());
        }
    }

    private void retryConsent() {
        // Retries reuse prepare with a no-op callback, so only the first caller's startupFinished
        // sees the startup result.
        if (preloadRequested && !destroyed) prepare(ignored -> {});
    }

    /**
     * Returns true once startupFinished has been stored in consentFinished, even when the request
     * fails at once, because finishConsent has then already called it; false means the caller must
     * report the result itself.
     */
    private boolean requestConsent(Consumer<Boolean> startupFinished) {
        if (consentCurrent || consentFinished != null || !canPresent()) return false;
        main.removeCallbacks(consentRetry);
        // While offline no request is made; with the network callback active, onAvailable triggers
        // the retry instead of polling.
        if (connectivity != null && connectivity.getActiveNetwork() == null) {
            waitingForNetwork = true;
            if (!observingNetwork) main.postDelayed(consentRetry, RELOAD_DELAY);
            return false;
        }
        waitingForNetwork = false;
        // Honours the backoff from a failed attempt: a failure 5 s ago with a 15 s delay posts a
        // retry in 10 s.
        long wait = retryConsentAt - SystemClock.elapsedRealtime();
        if (wait > 0) {
            main.postDelayed(consentRetry, wait);
            return false;
        }
        int requestId = ++consentGeneration;
        consentFinished = startupFinished;
        // This timeout covers the info update and form loading; watchConsentForm removes it once a
        // form is on screen.
        main.postDelayed(consentTimeout, CONSENT_TIMEOUT);
        try {
            consent = UserMessagingPlatform.getConsentInformation(activity);
            consent.requestConsentInfoUpdate(
                    activity,
                    new ConsentRequestParameters.Builder().build(),
                    () -> {
                        if (!isConsentPending(requestId)) return;
                        // Any loaded or loading ad is discarded when fresh consent information
                        // arrives, so no ad requested under the earlier consent state is shown.
                        invalidateAd();
                        // Only the REQUIRED status shows a form; every other status counts as
                        // completed.
                        if (consent.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            loadConsentForm(requestId);
                        } else {
                            finishConsent(requestId, true);
                        }
                    },
                    error -> finishConsent(requestId, false));
        } catch (RuntimeException ignored) {
            finishConsent(requestId, false);
        }
        return true;
    }

    /**
     * The form is loaded, then shown only if the screen is still presentable at both points; any
     * failure ends the attempt as not completed, which schedules a backoff retry.
     */
    private void loadConsentForm(int requestId) {
        if (!canPresent()) {
            finishConsent(requestId, false);
            return;
        }
        try {
            UserMessagingPlatform.loadConsentForm(
                    activity,
                    form -> {
                        if (!isConsentPending(requestId)) return;
                        if (!canPresent()) {
                            finishConsent(requestId, false);
                            return;
                        }
                        watchConsentForm();
                        try {
                            // A null error from the dismissal listener marks consent as completed.
                            form.show(activity, error -> finishConsent(requestId, error == null));
                        } catch (RuntimeException ignored) {
                            finishConsent(requestId, false);
                        }
                    },
                    error -> finishConsent(requestId, false));
        } catch (RuntimeException ignored) {
            finishConsent(requestId, false);
        }
    }

    /**
     * Shows the privacy options form only when the SDK reports it required and nothing else is on
     * screen or pending; otherwise privacyFinished gets the current requirement at once. The
     * result passes the existing consentCurrent, so closing this form does not change whether
     * consent counts as completed.
     */
    void privacyOptions(Consumer<Boolean> privacyFinished) {
        if (!privacyRequired() || !canPresent() || consentFinished != null) {
            privacyFinished.accept(privacyRequired());
            return;
        }
        // The current ad is dropped so choices made in the form apply to the next load;
        // canRequestAds also stays false while consentFinished is set.
        invalidateAd();
        int requestId = ++consentGeneration;
        consentFinished = privacyFinished;
        watchConsentForm();
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    activity,
                    error -> finishConsent(requestId, consentCurrent));
        } catch (RuntimeException ignored) {
            finishConsent(requestId, consentCurrent);
        }
    }

    /**
     * Can fire only while an info update or form load is outstanding, because finishConsent and
     * watchConsentForm remove it.
     */
    private void expireConsent() {
        finishConsent(consentGeneration, false);
    }

    /**
     * A displayed form has no time limit; instead consentFormCheck runs every 8 s until the form
     * is reported closed.
     */
    private void watchConsentForm() {
        consentFormPending = true;
        main.removeCallbacks(consentTimeout);
        main.postDelayed(consentFormCheck, FULLSCREEN_CHECK_DELAY);
    }

    private void recoverConsentForm() {
        if (!consentFormPending || destroyed) return;
        // While the activity lacks focus or is not resumed, the form is taken to be still up and
        // the check repeats.
        if (!hasForeground()) {
            main.postDelayed(consentFormCheck, FULLSCREEN_CHECK_DELAY);
            return;
        }
        // Foreground without a dismissal callback means the form is gone unreported; the flag
        // keeps ads blocked until consent later completes.
        consentRecoveryRequired = true;
        finishConsent(consentGeneration, false);
    }

    private boolean isConsentPending(int requestId) {
        return !destroyed && consentFinished != null && consentGeneration == requestId;
    }

    private void finishConsent(int requestId, boolean completed) {
        // Stale ids, repeats and calls after destroy are ignored, so each request's callback runs
        // at most once here.
        if (!isConsentPending(requestId)) return;
        main.removeCallbacks(consentTimeout);
        main.removeCallbacks(consentRetry);
        main.removeCallbacks(consentFormCheck);
        consentFormPending = false;
        consentCurrent = completed;
        if (completed) {
            consentRecoveryRequired = false;
            retryConsentAt = 0;
            consentRetryDelay = RELOAD_DELAY;
        } else {
            // The retry uses the current delay and then doubles it for the next failure; a success
            // resets it to 15 s above.
            retryConsentAt = SystemClock.elapsedRealtime() + consentRetryDelay;
            main.postDelayed(consentRetry, consentRetryDelay);
            consentRetryDelay = Math.min(consentRetryDelay * 2, MAX_RELOAD_DELAY);
        }
        Consumer<Boolean> finished = consentFinished;
        // Cleared before the callbacks run, so they may start a new consent request and so
        // canRequestAds can be true for the preload below.
        consentFinished = null;
        boolean optionsRequired = privacyRequired();
        // privacyChanged fires only when the value changes, starting from false.
        if (reportedPrivacyRequired != optionsRequired) {
            reportedPrivacyRequired = optionsRequired;
            privacyChanged.accept(optionsRequired);
        }
        finished.accept(optionsRequired);
        preload();
    }

    private boolean privacyRequired() {
        return consent != null &&
                consent.getPrivacyOptionsRequirementStatus() ==
                        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * No ads before any consent information, during a consent request, or after a form vanished
     * unreported; past those checks the SDK's own canRequestAds decides.
     */
    private boolean canRequestAds() {
        return !destroyed &&
                consentFinished == null &&
                !consentRecoveryRequired &&
                consent != null &&
                consent.canRequestAds();
    }

    private boolean canPresent() {
        return !gameplayActive && displayFinished == null && hasForeground();
    }

    private boolean hasForeground() {
        return !destroyed &&
                !activity.isFinishing() &&
                activity.hasWindowFocus() &&
                activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private void preload() {
        // Loads only in the foreground, with ads allowed and no load already running; an earlier
        // scheduled retry is cancelled because this call replaces it.
        if (!hasForeground() || !canRequestAds() || loading) return;
        main.removeCallbacks(preloadRetry);
        discardStaleAd();
        // At most one ad is kept, and an unexpired one ends the work here.
        if (ready != null) return;
        long wait = retryLoadAt - SystemClock.elapsedRealtime();
        if (wait > 0) {
            main.postDelayed(preloadRetry, wait);
            return;
        }
        // finishInitialization calls preload again once the SDK is ready.
        if (!initialized) {
            initializeSdk();
            return;
        }

        loading = true;
        // Not incremented here; invalidateAd bumps loadGeneration, which turns this load's
        // callbacks into no-ops.
        int requestId = loadGeneration;
        // A load that neither succeeds nor fails within 30 s goes through the same backoff as a
        // failure.
        main.postDelayed(loadTimeout, LOAD_TIMEOUT);
        try {
            InterstitialAd.load(
                    activity,
                    "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd loadedAd) {
                            if (requestId != loadGeneration) return;
                            main.removeCallbacks(loadTimeout);
                            loading = false;
                            // If consent changed during the load, the ad is dropped; loading is
                            // cleared either way.
                            if (canRequestAds()) {
                                ready = loadedAd;
                                readySince = SystemClock.elapsedRealtime();
                                reloadDelay = RELOAD_DELAY;
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            if (requestId == loadGeneration) delayRetry();
                        }
                    });
        } catch (RuntimeException ignored) {
            delayRetry();
        }
    }

    private void initializeSdk() {
        // Only one initialization runs at a time; each attempt gets a new generation.
        if (initializing) return;
        initializing = true;
        int requestId = ++initializeGeneration;
        Context context = activity.getApplicationContext();
        try {
            // The content rating limit is set before initialize; a failure here counts as a failed
            // initialization and backs off.
            MobileAds.setRequestConfiguration(
                    MobileAds.getRequestConfiguration().toBuilder()
                            .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                            .build());
        } catch (RuntimeException ignored) {
            finishInitialization(requestId, false);
            return;
        }
        main.postDelayed(initializeTimeout, INITIALIZE_TIMEOUT);
        // initialize runs on its own thread. Its completion and any exception are posted to the
        // main thread, where finishInitialization matches them by generation against the 45 s
        // timeout.
        new Thread(() -> {
            try {
                MobileAds.initialize(context, status ->
                        main.post(() -> finishInitialization(requestId, true)));
            } catch (RuntimeException ignored) {
                main.post(() -> finishInitialization(requestId, false));
            }
        }, "torvotra-ads-init").start();
    }

    private void expireInitialization() {
        finishInitialization(initializeGeneration, false);
    }

    private void finishInitialization(int requestId, boolean sdkInitialized) {
        // Whichever of completion or timeout arrives first wins; clearing initializing turns the
        // other into a no-op. On failure, delayRetry's preload waits out the backoff and then
        // calls initializeSdk again.
        if (destroyed || !initializing || initializeGeneration != requestId) return;
        main.removeCallbacks(initializeTimeout);
        initializing = false;
        initialized = sdkInitialized;
        if (sdkInitialized) preload();
        else delayRetry();
    }

    /**
     * finished gets false at once when nothing can be shown; otherwise it is called later with
     * whether the ad actually appeared. Any refusal also triggers a preload.
     */
    void show(Consumer<Boolean> finished) {
        discardStaleAd();
        if (!canPresent() || !canRequestAds() || ready == null ||
                SystemClock.elapsedRealtime() < nextDisplayAt) {
            finished.accept(false);
            preload();
            return;
        }
        InterstitialAd presentedAd = ready;
        // The ad is taken out of ready so it is shown only once; a later preload loads the next
        // one.
        ready = null;
        // displayFinished serves as this display's token: each callback compares it with its own
        // finished and ignores events once another display has started.
        displayFinished = finished;
        adShown = false;
        FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                if (displayFinished != finished) return;
                adShown = true;
                // The gap starts when the ad appears, not when it is dismissed: an ad appearing at
                // 100 s allows the next one at 190 s.
                nextDisplayAt = SystemClock.elapsedRealtime() + DISPLAY_INTERVAL;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (displayFinished == finished) finishDisplay();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                if (displayFinished == finished) finishDisplay();
            }
        };
        try {
            presentedAd.setFullScreenContentCallback(callback);
            // Fallback for when neither the dismissal nor the failure callback ever arrives.
            main.postDelayed(displayCheck, FULLSCREEN_CHECK_DELAY);
            presentedAd.show(activity);
        } catch (RuntimeException ignored) {
            finishDisplay();
        }
    }

    private void recoverDisplay() {
        if (displayFinished == null) return;
        if (hasForeground()) finishDisplay();
        else main.postDelayed(displayCheck, FULLSCREEN_CHECK_DELAY);
    }

    private void finishDisplay() {
        if (displayFinished == null) return;
        main.removeCallbacks(displayCheck);
        Consumer<Boolean> finished = displayFinished;
        // Cleared before calling back, so the callback may call show again.
        displayFinished = null;
        finished.accept(adShown);
        // Consent retries were skipped while the ad blocked canPresent, so after prepare has run,
        // this goes through consent first; prepare still preloads when no consent request starts.
        if (preloadRequested) retryConsent();
        else preload();
    }

    private void delayRetry() {
        invalidateAd();
        // Backoff example: the first failure waits 15 s, then 30 s, 60 s and 120 s at most; a
        // successful load resets it.
        retryLoadAt = SystemClock.elapsedRealtime() + reloadDelay;
        reloadDelay = Math.min(reloadDelay * 2, MAX_RELOAD_DELAY);
        preload();
    }

    private void invalidateAd() {
        main.removeCallbacks(loadTimeout);
        // Bumping the generation makes callbacks from any in-flight load no-ops.
        loadGeneration++;
        loading = false;
        ready = null;
    }

    private void discardStaleAd() {
        if (ready != null && SystemClock.elapsedRealtime() - readySince >= MAX_AD_AGE) ready = null;
    }

    /**
     * destroyed is set first, so the follow-up in finishDisplay and every guard below do nothing
     * more. The consent callback is called directly because finishConsent rejects calls after
     * destroy.
     */
    void destroy() {
        destroyed = true;
        if (observingNetwork) connectivity.unregisterNetworkCallback(networkCallback);
        main.removeCallbacksAndMessages(null);
        invalidateAd();
        finishDisplay();
        Consumer<Boolean> finished = consentFinished;
        if (finished != null) {
            finished.accept(false);
            consentFinished = null;
        }
    }
}
