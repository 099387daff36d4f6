/*
 * Routes the user from this entry point to the right setup or unlock screen, then finishes inside
 * onCreate. It first probes fingerprint capability and stores "true" or "false" under
 * prefFingerprintSupported. It then uses the saved password, security question, unlock type and
 * pattern to choose PIN setup, question setup, pattern setup, pattern confirmation or PIN login.
 * The DATA, APP_NAME and APP_PACKAGE_NAME extras are normalised to non-null strings before being
 * forwarded to the unlock screens.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.mediavault.R;
import com.dev.mediavault.patternlockactivities.Confirm_Pattern_Activity;
import com.dev.mediavault.patternlockactivities.Set_Pattern_Activity;

import fingerprint.FingerprintHelper;
import fingerprint.FingerprintListener;

public class Activity_Navigation_Hidden extends AppCompatActivity {

    String data = "";
    String appName = "";
    String appPackageName = "";

    private FingerprintHelper fingerprintHelper;
    /**
     * Both callbacks are empty, so the helper serves only the enrolment and hardware checks.
     */
    FingerprintListener lockListener = new FingerprintListener() {
        @Override
        public void onAuthenticationResult(boolean isFingerprintRecognized, int errorCode, CharSequence errorMessage) {

        }

        @Override
        public void onStatusChanged(boolean isFingerprintEnabled, long pauseTime) {

        }
    };

    /**
     * Uses a 90-second timeout and a key named after MainActivity's simple name. If building the
     * helper or either query throws, both flags stay false and "false" is stored. Example:
     * hardware present but no enrolled fingerprint gives false && true, so "false" is stored.
     */
    private void checkAppLock() {

        boolean isFingerprintEnabled = false;
        boolean isHardwareSupported = false;

        try{

            fingerprintHelper = new FingerprintHelper.Builder(this, lockListener)
                    .setTimeoutMillis(90000L)
                    .setKeyName(MainActivity.class.getSimpleName())
                    .setEnabled(true)
                    .build();

            isFingerprintEnabled = fingerprintHelper.hasEnrolledFingerprints();
            isHardwareSupported = fingerprintHelper.isHardwareDetected();

        }catch (Exception e){
            e.printStackTrace();
        }

        SharedPreferences settings = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        if (isFingerprintEnabled && isHardwareSupported){
            prefEditor.putString(AppConstants.prefFingerprintSupported, "true");
        }else{
            prefEditor.putString(AppConstants.prefFingerprintSupported, "false");
        }
        prefEditor.apply();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation_hidden);

        Bundle extras = getIntent().getExtras ();
        if (extras != null){
            data = extras.getString ("DATA");
            appName = extras.getString ("APP_NAME");
            appPackageName = extras.getString ("APP_PACKAGE_NAME");

            // Bundle.getString returns null for a missing key, so each field is reset to empty.
            // The unlock screens therefore always receive a non-null string, even when the
            // launching intent carried only some extras.
            if(data == null){
                data = "";
            }

            if(appName == null){
                appName = "";
            }

            if(appPackageName == null){
                appPackageName = "";
            }
        }

        checkAppLock();

        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);

        String password = prefs.getString(AppConstants.prefPassword, "");
        String question = prefs.getString(AppConstants.prefQuestion, "");

        String unlockType = prefs.getString(AppConstants.prefUnlockType, "pin");
        String pattern = prefs.getString(AppConstants.prefPattern, "");

        // An empty password sends the user to PIN setup first, and an empty question to its setup
        // next; the unlock type only matters once both exist.
        if (password.equals("")){
            Intent intent = new Intent(this, Activity_PIN_Setup.class);
            startActivity(intent);
        }else if (question.equals("")) {
            Intent intent = new Intent(this, Activity_Security_Question_Setup.class);
            startActivity(intent);
        }else{
            // unlockType defaults to "pin". A stored value other than "pattern" or "pin" starts no
            // screen, and the activity still finishes.
            if (unlockType.equals("pattern")){
                if (pattern.equals("")){
                    Intent intent = new Intent(Activity_Navigation_Hidden.this, Set_Pattern_Activity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(Activity_Navigation_Hidden.this, Confirm_Pattern_Activity.class);
                    intent.putExtra("DATA", data);
                    intent.putExtra("APP_NAME", appName);
                    intent.putExtra("APP_PACKAGE_NAME", appPackageName);
                    startActivity(intent);
                }
            }else if(unlockType.equals("pin")){
                Intent intent = new Intent(Activity_Navigation_Hidden.this, Activity_Login.class);
                intent.putExtra("DATA", data);
                intent.putExtra("APP_NAME", appName);
                intent.putExtra("APP_PACKAGE_NAME", appPackageName);
                startActivity(intent);
            }
        }

        // Finishing here removes this routing screen from the back stack once the next screen is
        // started.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper only when checkAppLock managed to build it; errors are only printed.
        try {
            if(fingerprintHelper != null){
                fingerprintHelper.release();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops fingerprint listening on stop; the null check skips the case where construction
        // failed.
        try {
            if(fingerprintHelper != null){
                fingerprintHelper.stopListening();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
