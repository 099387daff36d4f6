/*
 * Wraps Android's FingerprintManager: build() copies the Builder's settings, and startListening
 * runs one authentication at a time, held in cancellationSignal. Each result, hint or error goes
 * to the listener, but lockout errors go to onStatusChanged instead. saveState and restoreState
 * keep whether it was listening under a key ending in keyName.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * Stand-in for the fingerprint library (outside code, not served on Maven Central): a small
 * helper over Android's FingerprintManager with only the members that the app calls.
 */
public class FingerprintHelper {

    private static final String KEY_LISTENING = "fingerprint_helper_listening";

    private final FingerprintManager manager;
    private final FingerprintListener listener;
    private final long timeoutMillis;
    private final String keyName;
    private final boolean enabled;
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Builder builder) {
        manager = (FingerprintManager) builder.context.getSystemService(Context.FINGERPRINT_SERVICE);
        listener = builder.listener;
        timeoutMillis = builder.timeoutMillis;
        keyName = builder.keyName;
        enabled = builder.enabled;
    }

    public boolean isHardwareDetected() {
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Starts listening for a finger, unless disabled, already listening or without an enrolled
     * finger.
     */
    public void startListening() {
        if (!enabled || cancellationSignal != null || !isHardwareDetected() || !hasEnrolledFingerprints()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                listener.onAuthenticationResult(true, 0, null);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onAuthenticationResult(false, -1, null);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onAuthenticationResult(false, helpCode, helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                cancellationSignal = null;
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                    listener.onStatusChanged(true, 0);
                } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    // The lockout length reported is the configured timeoutMillis, not a value
                    // from the sensor.
                    listener.onStatusChanged(false, timeoutMillis);
                } else {
                    listener.onAuthenticationResult(false, errorCode, errString);
                }
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void release() {
        stopListening();
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_LISTENING + keyName, cancellationSignal != null);
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null && savedState.getBoolean(KEY_LISTENING + keyName)) {
            startListening();
        }
    }

    public static class Builder {
        private final Context context;
        private final FingerprintListener listener;
        private long timeoutMillis;
        private String keyName = "";
        private boolean enabled;

        public Builder(Context context, FingerprintListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public FingerprintHelper build() {
            return new FingerprintHelper(this);
        }
    }
}
