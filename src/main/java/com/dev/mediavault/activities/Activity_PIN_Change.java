/*
 * Lets the user replace the stored PIN. It reads the saved theme index and accent colour, applies
 * the theme before inflating the shared PIN layout, and then checks the two entered PINs on each
 * button press. A valid PIN is hashed by VaultUtils.hashPin and written to the same preferences
 * key the setup screen uses. The activity then closes and control returns to whatever started it.
 * The theme must be chosen in onCreate before setContentView, because a style only affects views
 * inflated after it is set.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dev.mediavault.R;

public class Activity_PIN_Change extends BaseActivity {

    TextView hintText;
    EditText pinEditText;
    EditText confirmPinEditText;
    /**
     * Theme slot read from preferences in onCreate. checkAppNumber maps each value from 0 to 24 to
     * a matching style, and any other value leaves the activity's default theme.
     */
    int themeIndex;
    /**
     * Accent colour for the OK button, which falls back to colorPrimary when no colour has been
     * saved.
     */
    int color;

    /**
     * Picks one of 25 styles by exact index match. The checks are independent ifs, so at most one
     * fires. It has to run before setContentView for the style to reach the inflated views.
     */
    private void checkAppNumber() {
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Plays the shake animation on the given field, which is the only feedback for an empty or
     * mismatched entry.
     */
    private void shakeEditText(EditText et) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        et.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both preference reads happen before checkAppNumber, which depends on themeIndex already
        // being set.
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        themeIndex = sharedPreferences.getInt(AppConstants.prefSelectedAppNumber, 0);
        color = sharedPreferences.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(Activity_PIN_Change.this, R.color.colorPrimary));

        checkAppNumber();
        setContentView(R.layout.activity_pin_setup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.change_pin));
        hintText = findViewById(R.id.TextView03);
        hintText.setText(getString(R.string.strThisPINIsRequiredToLaunch) + " " + getResources().getString(R.string.app_name));
        pinEditText = findViewById(R.id.editText1);
        pinEditText.requestFocus();
        confirmPinEditText = findViewById(R.id.EditText01);

        Button btnOK = findViewById(R.id.TextView02);
        btnOK.setBackgroundColor(color);

        // Checks run in order, so each press gives only the first failing rule's feedback. An
        // empty PIN shakes the first field, and an empty or mismatched confirmation shakes the
        // second. Only a matching pair shorter than four characters gets the toast. For example,
        // "123" typed twice passes the first two checks and reaches the length toast, while "1234"
        // and "1235" shake the confirmation field.
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pin = pinEditText.getText().toString();
                String confirmPin = confirmPinEditText.getText().toString();

                if (pin.equals("")) {
                    shakeEditText(pinEditText);

                } else if (confirmPin.equals("") || !pin.equals(confirmPin)) {
                    shakeEditText(confirmPinEditText);

                } else if (pin.length() < 4) {
                    Toast.makeText(Activity_PIN_Change.this, getString(R.string.strPasswordMustBeAtLeast4CharactersLong), Toast.LENGTH_SHORT).show();

                } else {
                    // Only the hash is stored, and it overwrites any earlier value under
                    // prefPassword. apply writes in the background, so finish does not wait for
                    // the disk.
                    SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(AppConstants.prefPassword, VaultUtils.hashPin(pin));
                    editor.apply();

                    // No other screen is started, so closing returns control to the caller.
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
