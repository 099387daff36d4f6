/*
 * Recovery screen for a forgotten PIN or pattern. It shows the saved security question read-only
 * and compares the typed answer with the saved one, ignoring case. A wrong answer shows a dialog
 * and leaves the user here, while a right one sends them on to set a new credential. The
 * FROM_PATTERN extra, read in onCreate, decides whether that next screen is the pattern setup or
 * the PIN change screen. The theme index is applied before the layout is inflated.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dev.mediavault.R;
import com.dev.mediavault.patternlockactivities.Set_Pattern_Activity;

public class Activity_Security_Question_Forget extends BaseActivity {

    private EditText answerEditText;
    /**
     * True only when the launching intent carried the string extra FROM_PATTERN equal to "true".
     * Otherwise checkAnswer takes the PIN reset path.
     */
    private boolean fromPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkAppNumber();
        setContentView(R.layout.activity_security_question);
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.security_question));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // setFocusable(false) stops the question field from taking focus or input, so the user can
        // read the question but not edit it.
        EditText question = findViewById(R.id.editTextQuestion);
        question.setFocusable(false);
        question.setText(VaultUtils.getStringPref(this, AppConstants.prefQuestion, ""));
        answerEditText = findViewById(R.id.editTextAnswer);
        answerEditText.requestFocus();
        Button btnSubmit = findViewById(R.id.btnSave);

        int btnColor = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppColor, ContextCompat.getColor(Activity_Security_Question_Forget.this, R.color.colorPrimary));

        btnSubmit.getBackground().setColorFilter(btnColor, PorterDuff.Mode.SRC_ATOP);
        // The click handler only reads the typed text and hands it to checkAnswer.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String answer = answerEditText.getText().toString();
                checkAnswer(answer);
            }
        });

        // The extra is compared as the string "true" rather than read as a boolean, so a boolean
        // extra or any other value leaves fromPattern false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fromPatternExtra = extras.getString("FROM_PATTERN");
            if (fromPatternExtra != null && fromPatternExtra.equals("true")) {
                fromPattern = true;
            }
        }

    }

    /**
     * Maps each saved index from 0 to 24 to its style, and any other index keeps the default
     * theme. It is called before setContentView in onCreate so the style applies to the inflated
     * layout.
     */
    private void checkAppNumber() {
        int themeIndex = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppNumber, 0);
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
     * Clears the field first so every attempt starts empty. It then lower-cases both sides with
     * the default locale before comparing, so a saved answer "Paris" accepts "paris" or "PARIS".
     */
    private void checkAnswer(String answer) {
        answerEditText.setText("");
        if (!answer.toLowerCase().equals(VaultUtils.getStringPref(this, AppConstants.prefAnswer, "").toLowerCase())) {
            // On a mismatch, the dialog's OK button does nothing, so the user stays on this screen
            // and can try again.
            new AlertDialog.Builder(Activity_Security_Question_Forget.this)
                    .setTitle(getResources().getString(R.string.strPIN))
                    .setMessage(getResources().getString(R.string.answer_not_match_try_agan)) //answer not matched.
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    })
                    .show();
        } else if (fromPattern) {
            Toast.makeText(Activity_Security_Question_Forget.this, getString(R.string.strPleaseSetupNewPattern), Toast.LENGTH_LONG).show();
            // The string extra FROM_FORGET tells the pattern screen it was opened from recovery.
            // This screen then finishes, so Back does not return to the question.
            Intent intent = new Intent(Activity_Security_Question_Forget.this, Set_Pattern_Activity.class);
            intent.putExtra("FROM_FORGET", "true");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(Activity_Security_Question_Forget.this, getString(R.string.strPleaseSetupNewPIN), Toast.LENGTH_LONG).show();
            // The PIN path opens the PIN change screen, where saving a valid PIN replaces the
            // stored hash.
            Intent intent = new Intent(Activity_Security_Question_Forget.this, Activity_PIN_Change.class);
            intent.putExtra("FROM_PASSCODE_RESET", true);
            startActivity(intent);
            // Hides the keyboard using the answer field's window token before finishing. The null
            // check covers getSystemService returning no manager.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(answerEditText.getWindowToken(), 0);
            }
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
