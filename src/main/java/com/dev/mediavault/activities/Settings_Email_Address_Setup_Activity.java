/*
 * First-run screen that asks for a recovery email address, reusing the change-address layout with
 * its own title and prompt text. onCreate wires the save button and then launches the system
 * account chooser for "com.google" accounts. The chosen name comes back through onActivityResult
 * and prefills the field. A valid address is saved to shared preferences, then MainActivity starts
 * and this screen finishes.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.mediavault.R;

public class Settings_Email_Address_Setup_Activity extends BaseActivity
{
	
	/**
	 * Filled either by typing or by the account chooser's result.
	 */
	private EditText emailField;

	private boolean isValidEmail(CharSequence target) 
	{
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	private void shakeEmailField()
	{
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		emailField.startAnimation(shake);	
	}
	
	private void shakeEmailFieldInvalid()
	{
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		emailField.startAnimation(shake);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		// 111 matches the request code used when starting the account chooser in onCreate.
		// KEY_ACCOUNT_NAME carries the chosen account's name.
		if(requestCode==111&&resultCode==RESULT_OK)
		{
			String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);	
			emailField.setText(accountName);
			emailField.selectAll();
		}
			
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_email_address_change_activity);
		setTitle(getString(R.string.setup_email_address));
		TextView textView = (TextView)findViewById(R.id.textView3);
		textView.setText(getString(R.string.setup_recovery_email_address));
		emailField = (EditText) findViewById(R.id.editText1);
		emailField.requestFocus();
		Button setupButton = (Button) findViewById(R.id.button1);
		setupButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				
				// Non-empty but malformed text shakes the field and returns early. An empty field
				// falls through to the else branch below and shakes there.
				if(emailField.getText().toString().equals("")==false && isValidEmail(emailField.getText().toString())==false)
				{
					shakeEmailFieldInvalid();
					return;
				}
	
				if(emailField.getText().toString().equals("")==false && isValidEmail(emailField.getText().toString())==true)
				{
					// Stored under the same key that the change screen reads, so that screen later
					// prefills this address.
					SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(AppConstants.prefEmailAddress, emailField.getText().toString());
					editor.apply();
					Intent mainActivity = new Intent(Settings_Email_Address_Setup_Activity.this, MainActivity.class);
					startActivity(mainActivity);
					finish();
				}
				else
				{
					shakeEmailField();
				}
			}
				
		});
		
		try
		{
			// The null arguments set no preselected account and keep the default texts. Passing
			// false lets the chooser skip prompting when only one matching account exists.
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
			startActivityForResult(intent, 111);
		}
		catch (ActivityNotFoundException ane)
		{
			// When no activity handles the chooser, the trace is printed and the user types the
			// address by hand.
			ane.printStackTrace();
		}
		
	}
	
}
