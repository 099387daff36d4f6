/*
 * Unlocks the app with a PIN typed on an on-screen keypad or, where allowed, with a fingerprint.
 * onCreate labels and wires the ten digit keys and the delete, OK and forgot-PIN controls, then
 * builds the fingerprint helper. onResume starts listening, onStop stops it and onDestroy releases
 * the helper. A matching PIN and a recognised finger both go through openNextScreen, which picks
 * the next screen and finishes this one.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.mediavault.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fingerprint.FingerprintHelper;
import fingerprint.FingerprintListener;

/**
 * PIN unlock screen that Activity_Navigation opens: the PIN counterpart of
 * Confirm_Pattern_Activity.
 */
public class Activity_Login extends BaseActivity {

    /**
     * Key ids in face-value order: index i is labelled with digit i unless the keypad is shuffled.
     * The array's length, 10, also sizes the digit list.
     */
    private static final int[] DIGIT_KEYS = {R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3,
            R.id.btnKey4, R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9};

    private EditText pinEditText;
    private TextView messageText;
    private FingerprintHelper fingerprintHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pinEditText = findViewById(R.id.editTextPIN);
        messageText = findViewById(R.id.textViewMessage);

        // The keys show the digits in order, or shuffled when the random keyboard is on.
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            digits.add(String.valueOf(i));
        }
        if (VaultUtils.getStringPref(this, AppConstants.prefRandomKeyboard, "false").equals("true")) {
            Collections.shuffle(digits);
        }
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            Button key = findViewById(DIGIT_KEYS[i]);
            key.setText(digits.get(i));
            // The click reads the button's own label, not its index, so a shuffled key still types
            // the digit it shows; for example, a key labelled 7 appends 7 wherever it sits.
            key.setOnClickListener(v -> pinEditText.append(((Button) v).getText()));
        }

        findViewById(R.id.btnDelete).setOnClickListener(v -> {
            // Backspace on the end of the field; with nothing typed it does nothing rather than
            // delete an invalid range.
            int length = pinEditText.getText().length();
            if (length > 0) {
                pinEditText.getText().delete(length - 1, length);
            }
        });
        findViewById(R.id.btnOK).setOnClickListener(v -> checkPIN());
        findViewById(R.id.textViewForgotPIN).setOnClickListener(v ->
                startActivity(new Intent(this, Activity_Security_Question_Forget.class)));

        setupFingerprint();
    }

    private void checkPIN() {
        String pin = pinEditText.getText().toString();
        // The stored password defaults to empty when none was ever saved. On a mismatch the field
        // shakes and is cleared, so the next attempt starts from no digits.
        if (VaultUtils.pinMatches(pin, VaultUtils.getStringPref(this, AppConstants.prefPassword, ""))) {
            openNextScreen();
        } else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            pinEditText.startAnimation(shake);
            pinEditText.setText("");
        }
    }

    /**
     * Routes as Confirm_Pattern_Activity does: the question setup while no question is stored,
     * else the home screen.
     */
    private void openNextScreen() {
        Intent intent;
        if (VaultUtils.getStringPref(this, AppConstants.prefQuestion, "").equals(""))
            intent = new Intent(this, Activity_Security_Question_Setup.class);
        else
            intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing drops the lock screen from the back stack, so Back from the next screen does
        // not return to it.
        finish();
    }

    private void setupFingerprint() {
        // Any failure while building or querying the helper is caught and printed, and PIN entry
        // still works. If build itself fails, fingerprintHelper stays null and the lifecycle
        // methods skip it.
        try {
            // The listener field is already set here, because field initialisers run when the
            // activity is constructed, before onCreate. The timeout of 90000 ms is 90 seconds.
            fingerprintHelper = new FingerprintHelper.Builder(this, fingerprintListener)
                    .setTimeoutMillis(90000L)
                    .setKeyName(MainActivity.class.getSimpleName())
                    .setEnabled(true)
                    .build();
            if (fingerprintHelper.isHardwareDetected() && fingerprintHelper.hasEnrolledFingerprints()
                    && fingerprintAllowed()) {
                messageText.setText(getString(R.string.use_fingerprint_or_enter_pin));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final FingerprintListener fingerprintListener = new FingerprintListener() {
        @Override
        public void onAuthenticationResult(boolean recognized, int code, CharSequence message) {
            if (recognized) {
                openNextScreen();
            }
        }

        @Override
        public void onStatusChanged(boolean permanently, long durationMillis) {
            // Every status change shows the no-match text, whatever permanently and durationMillis
            // say.
            messageText.setText(getString(R.string.no_match));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Listening restarts on each resume, because onStop stops it whenever the screen leaves
        // view.
        if (fingerprintAllowed() && fingerprintHelper != null) {
            fingerprintHelper.startListening();
        }
    }

    /** Listening is allowed only when both preferences are exactly "true". */
    private boolean fingerprintAllowed() {
        // The defaults differ: support counts only once it is stored as "true", while unlock is on
        // unless something other than "true" is stored.
        return VaultUtils.getStringPref(this, AppConstants.prefFingerprintSupported, "false").equals("true")
                && VaultUtils.getStringPref(this, AppConstants.prefFingerprintUnlock, "true").equals("true");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fingerprintHelper != null) {
            fingerprintHelper.release();
        }
    }
}
