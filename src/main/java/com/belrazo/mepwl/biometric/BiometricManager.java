package com.belrazo.mepwl.biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

/**
 * Fingerprint login: after a login the user may confirm with a fingerprint to keep the
 * credentials (the user id with its password, or an SSO token) for the domain in the private
 * BiometricPrefs file; later a fingerprint hands them back for a login. Types: 100 email and
 * password, 200 SSO token, 300 phone number and password. Needs enrolled fingerprints (Android 9+
 * for the system prompt); without them nothing is kept and flows go on at once.
 */
public class BiometricManager {
    private static final String TAG = "BiometricManager";
    private static final String KEY_USER_ID = "key_biometric_user_id";
    private static final String KEY_SWITCH = "key_biometric_switch_enable";
    private static final String KEY_SECRET = "key_biometric_secret";
    private static final String KEY_DOMAIN = "key_biometric_domain";
    private static final String KEY_TYPE = "key_biometric_type";

    /**
     * What a fingerprint prompt gives back. Screens take the methods their flow uses.
     */
    public interface BiometricListener {
        /**
         * The saved credentials, read after the fingerprint was accepted, and their type.
         */
        default void loginWithType(String userId, String secret, int type) {
        }

        /**
         * Saving is over (kept, declined or not possible): the login goes on.
         */
        default void onComplete() {
        }

        /**
         * The credentials were not kept.
         */
        default void onError(String userId, String message, int type) {
        }

        /**
         * A fingerprint login ended without credentials (declined or failed).
         */
        default void onBiometricResult(int type, boolean success) {
        }
    }

    private interface PromptResult {
        void onResult(boolean success, String message);
    }

    private final Activity activity;
    private final BiometricPrefs prefs;
    private CancellationSignal cancellation;

    public BiometricManager(Activity activity) {
        this.activity = activity;
        this.prefs = new BiometricPrefs(activity.getApplicationContext(), "key_biometric_file_name");
    }

    /**
     * The device can prompt: fingerprint hardware with at least one enrolled finger.
     */
    public boolean isAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        FingerprintManager fm = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    /**
     * Credentials are kept and their user's switch is on.
     */
    public boolean hasEnrolledCredentials() {
        String userId = prefs.getString(KEY_USER_ID, "");
        return !TextUtils.isEmpty(userId) && prefs.getBoolean(KEY_SWITCH + userId, false);
    }

    public boolean canAuthenticate(String domain) {
        return isAvailable() && hasEnrolledCredentials() && TextUtils.equals(domain, prefs.getString(KEY_DOMAIN, ""));
    }

    /**
     * Prompts for a fingerprint and hands the kept credentials of the domain to the listener.
     */
    public void authenticate(Activity activity, String domain, BiometricListener listener) {
        if (!canAuthenticate(domain)) {
            Log.d(TAG, "authenticate: nothing kept for {}", domain);
            return;
        }
        final String userId = prefs.getString(KEY_USER_ID, "");
        final String secret = prefs.getString(KEY_SECRET, "");
        final int type = prefs.getInt(KEY_TYPE, 0);
        prompt(activity, (success, message) -> {
            if (success) {
                listener.loginWithType(userId, secret, type);
            } else {
                listener.onBiometricResult(type, false);
            }
        });
    }

    /**
     * Asks for a fingerprint to keep the credentials of the domain, then lets the flow go on.
     */
    public void saveCredentials(String domain, String userId, String secret, int type, BiometricListener listener) {
        if (!isAvailable()) {
            listener.onComplete();
            return;
        }
        prompt(activity, (success, message) -> {
            if (success) {
                prefs.putString(KEY_DOMAIN, domain);
                prefs.putString(KEY_USER_ID, userId);
                prefs.putString(KEY_SECRET, secret);
                prefs.putInt(KEY_TYPE, type);
                prefs.putBoolean(KEY_SWITCH + userId, true);
            } else {
                listener.onError(userId, message, type);
            }
            listener.onComplete();
        });
    }

    /**
     * Forgets the kept credentials (they no longer log in).
     */
    public void reset() {
        Log.d(TAG, "reset");
        prefs.clear();
    }

    public void cancel() {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }

    private void prompt(Activity activity, PromptResult result) {
        cancel();
        final CancellationSignal signal = new CancellationSignal();
        cancellation = signal;
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setNegativeButton(activity.getString(R.string.Cancel), activity.getMainExecutor(),
                        (dialog, which) -> result.onResult(false, null))
                .build();
        prompt.authenticate(cancellation, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
                cancellation = null;
                result.onResult(true, null);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (cancellation == signal) {
                    cancellation = null;
                }
                result.onResult(false, String.valueOf(errString));
            }
        });
    }
}
