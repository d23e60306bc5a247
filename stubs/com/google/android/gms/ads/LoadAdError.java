// Stand-in for the Google Mobile Ads SDK, which is not served here: a failed interstitial load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    /**
     * Takes a message only; the SDK's LoadAdError also carries a code, a domain and response info.
     */
    public LoadAdError(String message) {
        super(message);
    }
}
