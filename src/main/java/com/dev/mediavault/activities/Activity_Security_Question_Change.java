/*
 * Edits the saved security question and answer. The spinner lists six fixed questions plus a
 * custom entry at index 6, and choosing that entry reveals a card with a free-text question field.
 * On open, the stored question is matched against the list to restore the selection; if it is not
 * one of the fixed texts, it is loaded into the custom field instead. Submitting checks that
 * neither question nor answer is blank, passes both to VaultUtils, and closes. The theme comes
 * from the saved index and is applied before the layout is inflated.
 */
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
    private CardView questionCard;
    private EditText customQuestionEditText;

    /**
     * Reads the theme index through VaultUtils rather than from a field, then maps each value from
     * 0 to 24 to its style. An index outside that range leaves the default theme. This must run
     * before setContentView.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkAppNumber();
        setContentView(R.layout.activity_security_question_setup);
        // The title and up arrow are set only when an action bar exists.
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.strChangeSecurityQuestion));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        answerEditText = findViewById(R.id.editTextAnswer);
        answerEditText.requestFocus();
        questionSpinner = findViewById(R.id.spChooseQuestion);
        questionTextView = findViewById(R.id.textViewQuestion);
        questionCard = findViewById(R.id.cardViewQuestion);

        customQuestionEditText = findViewById(R.id.editTextCustomQuestion);

        // The order of this list matters: the custom entry is added seventh, which is why index 6
        // is checked below both to show the custom field and to read the custom text on submit.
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

        // indexOf gives the position of an exact match against these localized strings. For a
        // question that is not in the list it returns -1, and the block below then overrides the
        // selection.
        int selection = questions.indexOf(VaultUtils.getStringPref(this, AppConstants.prefQuestion, ""));
        questionSpinner.setSelection(selection);
        // A stored question that is not one of the fixed texts selects the custom entry, prefills
        // its field and shows the label and card straight away.
        if (!questions.contains(VaultUtils.getStringPref(this, AppConstants.prefQuestion, ""))) {
            questionSpinner.setSelection(6);
            customQuestionEditText.setText(VaultUtils.getStringPref(this, AppConstants.prefQuestion, ""));
            questionCard.setVisibility(View.VISIBLE);
            questionTextView.setVisibility(View.VISIBLE);
        }


        // The saved answer is prefilled and the cursor is placed at its end, so the user can edit
        // it in place.
        answerEditText.setText(VaultUtils.getStringPref(this, AppConstants.prefAnswer, ""));
        answerEditText.setSelection(answerEditText.getText().toString().length());

        // Shows the custom question label and card only for index 6. Any fixed question sets them
        // to GONE, so they take no space in the layout.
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
                questionCard.setVisibility(visibleOrNot);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //no need to do anything
            }
        });

        Button btnSubmit = findViewById(R.id.btnSubmit);

        // The button is tinted with the saved accent colour, or colorPrimary if none is saved.
        // SRC_ATOP keeps the background's shape and alpha while replacing its colour.
        int btnColor = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppColor, ContextCompat.getColor(Activity_Security_Question_Change.this, R.color.colorPrimary));

        btnSubmit.getBackground().setColorFilter(btnColor, PorterDuff.Mode.SRC_ATOP);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fixed question text is used by default and is replaced by the custom field's
                // text when the custom entry is selected. Choosing the custom entry with an empty
                // field therefore triggers the blank-question toast.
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
                    // Question and answer are passed to VaultUtils under the keys the other
                    // screens read, replacing the previous pair, and then the screen closes.
                    VaultUtils.setStringPref(Activity_Security_Question_Change.this, AppConstants.prefQuestion, question);
                    VaultUtils.setStringPref(Activity_Security_Question_Change.this, AppConstants.prefAnswer, answer);
                    finish();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
