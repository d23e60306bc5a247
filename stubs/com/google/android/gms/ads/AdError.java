// Stand-in for the Google Mobile Ads SDK, which is not served here: an error the stand-in reports.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /**
     * Takes a message only; the SDK's AdError also takes a code and a domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
