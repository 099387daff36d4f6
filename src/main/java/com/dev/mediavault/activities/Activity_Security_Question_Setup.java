/*
 * Second step of first-time setup, reached after the PIN is saved. The user picks one of six fixed
 * security questions or writes a custom one, and types an answer. On valid input both are saved
 * and the main screen opens. Unlike the change screen, it starts with no prefilled values, no
 * theme lookup and no up navigation.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.dev.mediavault.R;

import java.util.ArrayList;

public class Activity_Security_Question_Setup extends BaseActivity {

    private EditText answerEditText;
    private Spinner questionSpinner;
    private TextView questionTextView;
    private CardView questionCard;
    private EditText customQuestionEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question_setup);
        setTitle(getString(R.string.setup_security_question));
        answerEditText = findViewById(R.id.editTextAnswer);
        answerEditText.requestFocus();
        questionSpinner = findViewById(R.id.spChooseQuestion);
        questionTextView = findViewById(R.id.textViewQuestion);
        questionCard = findViewById(R.id.cardViewQuestion);

        customQuestionEditText = findViewById(R.id.editTextCustomQuestion);

        // The custom entry must stay seventh in this list, because position 6 is what shows the
        // custom field and selects its text on submit.
        ArrayList<String> questions = new ArrayList<>();
        questions.add(getString(R.string.strQuestionWhoIsYourBestFriend));
        questions.add(getString(R.string.strQuestionWhatIsYourBirthMonth));
        questions.add(getString(R.string.strQuestionWhatWasYourFirstCar));
        questions.add(getString(R.string.strQuestionWhichIsYourFavouriteMovie));
        questions.add(getString(R.string.strQuestionInWhatTownWasYourFirstJob));
        questions.add(getString(R.string.strQuestionWhatIsYourFavouriteBook));
        questions.add(getString(R.string.strCustom));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(Activity_Security_Question_Setup.this, android.R.layout.simple_spinner_item, questions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(adapter);


        // Only index 6 shows the custom question label and card. Any other choice sets them to
        // GONE.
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
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the custom entry is chosen, the typed question replaces the spinner text,
                // so an empty custom field is caught by the blank check just below.
                String question = questionSpinner.getSelectedItem().toString();
                String answer = answerEditText.getText().toString();
                if (questionSpinner.getSelectedItemPosition() == 6) {
                    question = customQuestionEditText.getText().toString();
                }
                if (question.equals("")) {
                    Toast.makeText(Activity_Security_Question_Setup.this, getString(R.string.security_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else if (answer.equals("")) {
                    Toast.makeText(Activity_Security_Question_Setup.this, getString(R.string.security_answer_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else {
                    // Both values go through VaultUtils under the same keys that the change and
                    // forget screens read.
                    VaultUtils.setStringPref(Activity_Security_Question_Setup.this, AppConstants.prefQuestion, question);
                    VaultUtils.setStringPref(Activity_Security_Question_Setup.this, AppConstants.prefAnswer, answer);

                    // MainActivity is started and this screen is finished, which ends the setup
                    // sequence so Back does not return here.
                    Intent intent = new Intent(Activity_Security_Question_Setup.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
