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

    TextView hinttxt;
    EditText et1;
    EditText et2;
    int i;
    int color;

    private void checkAppNumber() {
        if (i == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (i == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (i == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (i == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (i == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (i == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (i == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (i == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (i == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (i == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (i == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (i == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (i == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (i == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (i == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (i == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (i == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (i == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (i == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (i == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (i == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (i == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (i == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (i == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (i == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    private void shakeEditText(EditText et) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        et.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        i = sharedPreferences.getInt(AppConstants.prefSelectedAppNumber, 0);
        color = sharedPreferences.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(Activity_PIN_Change.this, R.color.colorPrimary));

        checkAppNumber();
        setContentView(R.layout.activity_pin_setup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.change_pin));
        hinttxt = findViewById(R.id.TextView03);
        hinttxt.setText(getString(R.string.strThisPINIsRequiredToLaunch) + " " + getResources().getString(R.string.app_name));
        et1 = findViewById(R.id.editText1);
        et1.requestFocus();
        et2 = findViewById(R.id.EditText01);

        Button btnOK = findViewById(R.id.TextView02);
        btnOK.setBackgroundColor(color);

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pwd1 = et1.getText().toString();
                String pwd2 = et2.getText().toString();

                if (pwd1.equals("")) {
                    shakeEditText(et1);

                } else if (pwd2.equals("") || !pwd1.equals(pwd2)) {
                    shakeEditText(et2);

                } else if (pwd1.length() < 4) {
                    Toast.makeText(Activity_PIN_Change.this, getString(R.string.strPasswordMustBeAtLeast4CharactersLong), Toast.LENGTH_SHORT).show();

                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(AppConstants.prefPassword, VaultUtils.hashPin(pwd1));
                    editor.apply();

                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        int id = i.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(i);
    }
}
