// Stand-in for the User Messaging Platform, which is not served here. The consent status is kept
// in the app's preferences: a first run starts REQUIRED, with privacy options REQUIRED, and
// an info update fails without an active network.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static final String STATUS = "consentStatus";

    private final Context context;
    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("ump-stand-in", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        boolean online = context.getSystemService(ConnectivityManager.class).getActiveNetwork() != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Success leaves the status unchanged; the UMP update sets it from the server.
            if (online) success.onConsentInfoUpdateSuccess();
            else failure.onConsentInfoUpdateFailure(new FormError("No network"));
        });
    }

    public int getConsentStatus() {
        // Defaults to REQUIRED; on a first run the UMP SDK reports UNKNOWN until an info update
        // succeeds.
        return preferences.getInt(STATUS, ConsentStatus.REQUIRED);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        // Always REQUIRED; the UMP SDK gives UNKNOWN before its first update.
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    void obtain() {
        preferences.edit().putInt(STATUS, ConsentStatus.OBTAINED).apply();
    }

    public static final class ConsentStatus {
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
