package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.dev.mediavault.R;

import java.util.ArrayList;

public class Activity_Security_Question_Change extends BaseActivity {

    private EditText answerEditText;
    private Spinner questionSpinner;
    private TextView questionTextView;
    private CardView cd;
    private EditText customQuestionEditText;

    private void checkAppNumber() {
        int i = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppNumber, 0);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkAppNumber();
        setContentView(R.layout.activity_security_question_setup);
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.strChangeSecurityQuestion));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        answerEditText = findViewById(R.id.editTextAnswer);
        answerEditText.requestFocus();
        questionSpinner = findViewById(R.id.spChooseQuestion);
        questionTextView = findViewById(R.id.textViewQuestion);
        cd = findViewById(R.id.cardViewQuestion);

        customQuestionEditText = findViewById(R.id.editTextCustomQuestion);

        ArrayList<String> questions = new ArrayList<>();
        questions.add(getString(R.string.strQuestionWhoIsYourBestFriend));
        questions.add(getString(R.string.strQuestionWhatIsYourBirthMonth));
        questions.add(getString(R.string.strQuestionWhatWasYourFirstCar));
        questions.add(getString(R.string.strQuestionWhichIsYourFavouriteMovie));
        questions.add(getString(R.string.strQuestionInWhatTownWasYourFirstJob));
        questions.add(getString(R.string.strQuestionWhatIsYourFavouriteBook));
        questions.add(getString(R.string.strCustom));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(Activity_Security_Question_Change.this, android.R.layout.simple_spinner_item, questions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(adapter);

        int selection = questions.indexOf(VaultUtils.getStringPref(this, AppConstants.prefQuestion, ""));
        questionSpinner.setSelection(selection);
        if (!questions.contains(VaultUtils.getStringPref(this, AppConstants.prefQuestion, ""))) {
            questionSpinner.setSelection(6);
            customQuestionEditText.setText(VaultUtils.getStringPref(this, AppConstants.prefQuestion, ""));
            cd.setVisibility(View.VISIBLE);
            questionTextView.setVisibility(View.VISIBLE);
        }


        answerEditText.setText(VaultUtils.getStringPref(this, AppConstants.prefAnswer, ""));
        answerEditText.setSelection(answerEditText.getText().toString().length());

        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int visibleOrNot;
                if (position == 6) {
                    visibleOrNot = View.VISIBLE;
                } else {
                    visibleOrNot = View.GONE;
                }
                questionTextView.setVisibility(visibleOrNot);
                cd.setVisibility(visibleOrNot);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //no need to do anything
            }
        });

        Button btnSubmit = findViewById(R.id.btnSubmit);

        int btnColor = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppColor, ContextCompat.getColor(Activity_Security_Question_Change.this, R.color.colorPrimary));

        btnSubmit.getBackground().setColorFilter(btnColor, PorterDuff.Mode.SRC_ATOP);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String question = questionSpinner.getSelectedItem().toString();
                String answer = answerEditText.getText().toString();
                if (questionSpinner.getSelectedItemPosition() == 6) {
                    question = customQuestionEditText.getText().toString();
                }
                if (question.equals("")) {
                    Toast.makeText(Activity_Security_Question_Change.this, getString(R.string.strQuestionMustNotBeBlank), Toast.LENGTH_SHORT).show();
                } else if (answer.equals("")) {
                    Toast.makeText(Activity_Security_Question_Change.this, getString(R.string.strAnswerMustNotBeBlank), Toast.LENGTH_SHORT).show();
                } else {
                    VaultUtils.setStringPref(Activity_Security_Question_Change.this, AppConstants.prefQuestion, question);
                    VaultUtils.setStringPref(Activity_Security_Question_Change.this, AppConstants.prefAnswer, answer);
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
