/*
 * Drives the TorvoTraNative ad and consent methods through Page as the page's JavaScript would,
 * against the ads and consent stubs, which answer on the main looper. The stubs treat a null
 * active network as offline, so switching the shadowed default network off and on makes consent
 * updates and ad loads fail or succeed. Timed rules are checked by moving the main looper's clock.
 * settle is called wherever the ads initialization thread must finish before an ad can be loaded.
 */
package com.torvotra.app;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

/** prepareAds, showPrivacyOptions, showInterstitial, setGameplayActive and adPrivacyChanged. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Page page;
    private ConnectivityManager connectivity;
    private ShadowConnectivityManager network;

    @Before
    public void launch() throws Exception {
        // The 90 s gap is static, so one test's ad must not hold back the next test's.
        Field nextDisplayAt = Interstitials.class.getDeclaredField("nextDisplayAt");
        nextDisplayAt.setAccessible(true);
        // A null target works because the field is static; resetting it before each test keeps
        // test order from changing what showInterstitial returns.
        nextDisplayAt.setLong(null, 0L);
        page = new Page();
        connectivity = page.activity().getSystemService(ConnectivityManager.class);
        network = shadowOf(connectivity);
    }

    @Test
    public void prepareAdsRunsTheConsentFormAndSendsThePrivacyEventOnce() throws JSONException {
        // A fresh install needs the consent form, and the consent stub always reports privacy
        // options as required, so the answer is true.
        assertTrue(page.call("prepareAds", "{}").getBoolean("privacyRequired"));
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G,
                MobileAds.getRequestConfiguration().getMaxAdContentRating());
        page.call("prepareAds", "{}");
        page.call("showPrivacyOptions", "{}");

        String listener = page.post("addListener", "{\"eventName\":\"adPrivacyChanged\"}");
        assertTrue(page.answer(listener).getBoolean("privacyRequired"));
        // Every script with this id answers this listener, so a count of one shows the privacy
        // event reached it once, despite the second prepareAds and the options form above.
        assertEquals(1, page.scripts.stream()
                .filter(script -> script.contains("\"callbackId\":\"" + listener + "\"")).count());
    }

    @Test
    public void showPrivacyOptionsNeedsTheConsentInformation() throws JSONException {
        // Expected false while no consent information has been fetched.
        assertFalse(page.call("showPrivacyOptions", "{}").getBoolean("privacyRequired"));
        page.call("prepareAds", "{}");
        assertTrue(page.call("showPrivacyOptions", "{}").getBoolean("privacyRequired"));
    }

    @Test
    public void showInterstitialShowsALoadedAdThenWaits90Seconds() throws JSONException {
        page.call("prepareAds", "{}");
        page.settle();
        assertTrue(show());
        // Right after a shown ad, the 90 s gap refuses the next one.
        assertFalse(show());
    }

    @Test
    public void gameplayDefersConsentAndHoldsBackAds() throws JSONException {
        page.call("setGameplayActive", "{\"active\":true}");
        assertFalse(page.call("prepareAds", "{}").getBoolean("privacyRequired"));
        // Options without active count as inactive and should release the deferred consent
        // request, which settle then lets complete.
        page.call("setGameplayActive", "{}");
        page.settle();
        assertTrue(page.call("showPrivacyOptions", "{}").getBoolean("privacyRequired"));
        page.settle();

        page.call("setGameplayActive", "{\"active\":true}");
        assertFalse(show());
        page.call("setGameplayActive", "{\"active\":false}");
        assertTrue(show());
    }

    @Test
    public void failedLoadsBackOff15Then30Then60Seconds() throws JSONException {
        page.call("prepareAds", "{}");
        page.settle();
        network.setDefaultNetworkActive(false);
        // The options form drops the loaded ad; the load that follows it fails offline.
        page.call("showPrivacyOptions", "{}");
        // Offline retries: the first fails after 15 s and the second 30 s later, so the third
        // waits 60 s.
        ShadowLooper.idleMainLooper(15, SECONDS);
        ShadowLooper.idleMainLooper(30, SECONDS);
        network.setDefaultNetworkActive(true);
        // Online again, but 59 s is one second short of the third retry.
        ShadowLooper.idleMainLooper(59, SECONDS);
        assertFalse(show());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(show());
    }

    @Test
    public void consentWaitsOfflineUntilTheNetworkReturns() throws JSONException {
        network.setDefaultNetworkActive(false);
        // Offline, the consent stub's info update fails, so there is no privacy answer yet.
        assertFalse(page.call("prepareAds", "{}").getBoolean("privacyRequired"));
        network.setDefaultNetworkActive(true);
        // The test delivers onAvailable to every registered callback itself; from there the app
        // should retry consent and load an ad.
        network.getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
        page.settle();
        assertTrue(show());
    }

    @Test
    public void anAdHeld55MinutesIsDropped() throws JSONException {
        page.call("prepareAds", "{}");
        page.settle();
        ShadowLooper.idleMainLooper(55, MINUTES);
        assertFalse(show());
    }

    private boolean show() throws JSONException {
        return page.call("showInterstitial", "{}").getBoolean("shown");
    }
}
