/*
 * Exposes a Capacitor plugin named TorvoTraNative that lets the web layer read, store and clear a
 * guest credential and drive interstitial ads and their privacy consent. load builds the
 * credential store and the Interstitials helper, and the plugin methods dereference these fields
 * afterwards. Ad calls run on the UI thread and resolve the caller from Interstitials callbacks,
 * while privacy changes are also broadcast as adPrivacyChanged events.
 */
package com.torvotra.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

@CapacitorPlugin(name = "TorvoTraNative")
public final class TorvoTraPlugin extends Plugin {
	private GuestCredentialStore credentials;
	private Interstitials interstitials;

	@Override
	public void load() {
		credentials = new GuestCredentialStore(getContext());
		// The final true asks Capacitor to retain the event until a listener consumes it.
		interstitials = new Interstitials(getActivity(), privacyRequired -> {
			notifyListeners("adPrivacyChanged", new JSObject().put("privacyRequired", privacyRequired), true);
		});
	}

	void onWindowFocused() {
		if (interstitials != null) interstitials.onWindowFocused();
	}

	@PluginMethod
	public void getGuestCredential(PluginCall call) {
		try {
			String credential = credentials.read();
			// An empty store resolves with JSON null rather than rejecting, so the web layer can
			// tell "none stored" from a read failure.
			call.resolve(new JSObject().put("credential", credential == null ? JSONObject.NULL : credential));
		} catch (IOException | GeneralSecurityException error) {
			call.reject("Could not read the guest credential.", "CREDENTIAL_READ_FAILED");
		}
	}

	@PluginMethod
	public void setGuestCredential(PluginCall call) {
		// Tests key presence, not value, so an explicit null passes this check.
		if (!call.getData().has("credential")) {
			call.reject("A credential value is required.", "INVALID_CREDENTIAL");
			return;
		}
		String credential = call.getString("credential");
		// An explicit null clears the stored credential; any other value must be non-blank
		if (!call.getData().isNull("credential")
			&& (credential == null || credential.isBlank())) {
			call.reject("The guest credential format is invalid.", "INVALID_CREDENTIAL");
			return;
		}
		try {
			credentials.write(credential);
			call.resolve();
		} catch (IOException | GeneralSecurityException error) {
			call.reject("Could not save the guest credential.", "CREDENTIAL_WRITE_FAILED");
		}
	}

	@PluginMethod
	public void prepareAds(PluginCall call) {
		// The call stays pending until Interstitials reports whether privacy options are required.
		getActivity().runOnUiThread(() -> interstitials.prepare(required -> privacyResult(call, required)));
	}

	@PluginMethod
	public void showPrivacyOptions(PluginCall call) {
		getActivity().runOnUiThread(() -> interstitials.privacyOptions(required -> privacyResult(call, required)));
	}

	@PluginMethod
	public void showInterstitial(PluginCall call) {
		getActivity().runOnUiThread(() -> interstitials.show(shown -> call.resolve(new JSObject().put("shown", shown))));
	}

	@PluginMethod
	public void setGameplayActive(PluginCall call) {
		getActivity().runOnUiThread(() -> {
			// A missing or non-boolean active value counts as false.
			interstitials.setGameplayActive(Boolean.TRUE.equals(call.getBoolean("active", false)));
			call.resolve();
		});
	}

	@PluginMethod
	public void exitApp(PluginCall call) {
		getActivity().runOnUiThread(() -> {
			// The task is moved to the background, not finished, and the call is resolved first.
			call.resolve();
			getActivity().moveTaskToBack(true);
		});
	}

	@Override
	protected void handleOnDestroy() {
		// The null check covers destruction before load has run.
		if (interstitials != null) interstitials.destroy();
	}

	private void privacyResult(PluginCall call, boolean required) {
		call.resolve(new JSObject().put("privacyRequired", required));
	}
}
