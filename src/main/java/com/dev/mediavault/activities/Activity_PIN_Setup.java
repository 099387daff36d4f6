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

    TextView hinttxt;
    EditText et1, et2;

    private void shakeEditText(EditText et) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        et.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_setup);
        hinttxt = findViewById(R.id.TextView03);
        hinttxt.setText(getString(R.string.strThisPINIsRequiredToLaunch) + " " + getResources().getString(R.string.app_name));

        et1 = findViewById(R.id.editText1);
        et1.requestFocus();

        et2 = findViewById(R.id.EditText01);

        Button btnSubmit = findViewById(R.id.TextView02);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String pwd1 = et1.getText().toString();
                String pwd2 = et2.getText().toString();

                if (pwd1.equals("")) {
                    shakeEditText(et1);

                } else if (pwd2.equals("") || !pwd1.equals(pwd2)) {
                    shakeEditText(et2);

                } else if (pwd1.length() < 4) {
                    Toast.makeText(Activity_PIN_Setup.this, getString(R.string.strPasswordMustBeAtLeast4CharactersLong), Toast.LENGTH_SHORT).show();

                } else {

                    SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(AppConstants.prefPassword, VaultUtils.hashPin(pwd1));
                    editor.apply();

                    startActivity(new Intent(Activity_PIN_Setup.this, Activity_Security_Question_Setup.class));
                    finish();
                }
            }
        });
    }
}
