// Stand-in for the Google Mobile Ads SDK, which is not served here: a load delivers an ad on the
// main thread, or fails without an active network; show reports the ad shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class InterstitialAd {
    private FullScreenContentCallback callback;

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        // Fails only when offline at call time, unlike the SDK's real ad request.
        boolean online = context.getSystemService(ConnectivityManager.class).getActiveNetwork() != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) loadCallback.onAdLoaded(new InterstitialAd());
            else loadCallback.onAdFailedToLoad(new LoadAdError("No network"));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback shownTo = callback;
        // Shows nothing without a callback; the SDK shows the ad either way.
        if (shownTo == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            shownTo.onAdShowedFullScreenContent();
            main.post(shownTo::onAdDismissedFullScreenContent);
        });
    }
}
