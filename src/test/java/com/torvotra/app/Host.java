/*
 * Test Application that sets up what Robolectric lacks before any activity starts: it registers
 * the in-memory AndroidKeyStore provider and names an installed WebView package for ShadowWebView.
 * The nested shadow makes ServiceWorkerController.getInstance return a new controller on each
 * call, with null settings and a client setter that does nothing.
 */
package com.torvotra.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: supplies what a device has and Robolectric lacks, the
 * AndroidKeyStore provider and an installed WebView with its service worker controller.
 */
public class Host extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // From here on, lookups of type AndroidKeyStore resolve to this provider.
        Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        // WebView.getCurrentWebViewPackage now returns this package with its version name rather
        // than null.
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
