/*
 * First-time PIN entry screen with the same layout and checks as the PIN change screen, but
 * without the theme lookup or up navigation. Once both fields hold the same PIN of at least four
 * characters, its hash is saved under prefPassword. The user is then sent on to the security
 * question setup, so the two screens run as a fixed sequence.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.mediavault.R;

public class Activity_PIN_Setup extends BaseActivity {

    TextView hintText;
    EditText pinEditText, confirmPinEditText;

    private void shakeEditText(EditText et) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        et.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_setup);
        hintText = findViewById(R.id.TextView03);
        hintText.setText(getString(R.string.strThisPINIsRequiredToLaunch) + " " + getResources().getString(R.string.app_name));

        pinEditText = findViewById(R.id.editText1);
        pinEditText.requestFocus();

        confirmPinEditText = findViewById(R.id.EditText01);

        Button btnSubmit = findViewById(R.id.TextView02);
        // Checks run in this order: empty PIN, then an empty or mismatched confirmation, then a
        // length under four. Each press shows only one piece of feedback.
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String pin = pinEditText.getText().toString();
                String confirmPin = confirmPinEditText.getText().toString();

                if (pin.equals("")) {
                    shakeEditText(pinEditText);

                } else if (confirmPin.equals("") || !pin.equals(confirmPin)) {
                    shakeEditText(confirmPinEditText);

                } else if (pin.length() < 4) {
                    Toast.makeText(Activity_PIN_Setup.this, getString(R.string.strPasswordMustBeAtLeast4CharactersLong), Toast.LENGTH_SHORT).show();

                } else {

                    SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(AppConstants.prefPassword, VaultUtils.hashPin(pin));
                    editor.apply();

                    // The question setup is started and this screen is then finished, which keeps
                    // it off the back stack, so Back from the next screen cannot return here.
                    startActivity(new Intent(Activity_PIN_Setup.this, Activity_Security_Question_Setup.class));
                    finish();
                }
            }
        });
    }
}
