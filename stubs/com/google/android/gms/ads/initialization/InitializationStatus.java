// Stand-in for the Google Mobile Ads SDK, which is not served here: the result of initialization.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the SDK's interface reports each adapter's status.
 */
public interface InitializationStatus {}
