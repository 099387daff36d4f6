/*
 * Lets the user edit the stored recovery email address. onCreate reads the theme index and the
 * accent colour from shared preferences and applies the theme before inflating the layout. It then
 * prefills the field with the saved address. The button saves the new value only when it matches
 * the platform email pattern, and otherwise shakes the field. Up navigation closes the screen
 * without saving.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.dev.mediavault.R;

public class Settings_Email_Address_Change_Activity extends BaseActivity
{

	/**
	 * Read from prefSelectedAppNumber in onCreate; it selects one of the numbered theme styles
	 * below.
	 */
	private int themeIndex;
	private EditText emailField;

	private boolean isValidEmail(CharSequence target) 
	{
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Maps indexes 0 to 24 to the style with the same number; any other value sets no theme,
	 * leaving the manifest's theme in place.
	 */
	private void applyThemeFromPrefs()
	{
		if(themeIndex==0)
		{setTheme(R.style.AppThemeForAll);}
		if(themeIndex==1)
		{setTheme(R.style.AppThemeForAll1);}
		if(themeIndex==2)
		{setTheme(R.style.AppThemeForAll2);}
		if(themeIndex==3)
		{setTheme(R.style.AppThemeForAll3);}
		if(themeIndex==4)
		{setTheme(R.style.AppThemeForAll4);}
		if(themeIndex==5)
		{setTheme(R.style.AppThemeForAll5);}
		if(themeIndex==6)
		{setTheme(R.style.AppThemeForAll6);}
		if(themeIndex==7)
		{setTheme(R.style.AppThemeForAll7);}
		if(themeIndex==8)
		{setTheme(R.style.AppThemeForAll8);}
		if(themeIndex==9)
		{setTheme(R.style.AppThemeForAll9);}
		if(themeIndex==10)
		{setTheme(R.style.AppThemeForAll10);}
		if(themeIndex==11)
		{setTheme(R.style.AppThemeForAll11);}
		if(themeIndex==12)
		{setTheme(R.style.AppThemeForAll12);}
		if(themeIndex==13)
		{setTheme(R.style.AppThemeForAll13);}
		if(themeIndex==14)
		{setTheme(R.style.AppThemeForAll14);}
		if(themeIndex==15)
		{setTheme(R.style.AppThemeForAll15);}
		if(themeIndex==16)
		{setTheme(R.style.AppThemeForAll16);}
		if(themeIndex==17)
		{setTheme(R.style.AppThemeForAll17);}
		if(themeIndex==18)
		{setTheme(R.style.AppThemeForAll18);}
		if(themeIndex==19)
		{setTheme(R.style.AppThemeForAll19);}
		if(themeIndex==20)
		{setTheme(R.style.AppThemeForAll20);}
		if(themeIndex==21)
		{setTheme(R.style.AppThemeForAll21);}
		if(themeIndex==22)
		{setTheme(R.style.AppThemeForAll22);}
		if(themeIndex==23)
		{setTheme(R.style.AppThemeForAll23);}
		if(themeIndex==24)
		{setTheme(R.style.AppThemeForAll24);}
	}
	
	/**
	 * Plays the shake animation on the field, which is the only feedback for rejected input.
	 */
	private void shakeEmailField()
	{
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		emailField.startAnimation(shake);	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
		themeIndex = prefs.getInt(AppConstants.prefSelectedAppNumber, 0);
		int primaryColorRes = R.color.colorPrimary;
		// Falls back to the primary colour resource when no accent colour has been saved yet.
		final int primaryColor = prefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, primaryColorRes));
		
		// Must come before setContentView, because views inflated earlier would not pick up the
		// chosen style.
		applyThemeFromPrefs();
		setContentView(R.layout.settings_email_address_change_activity);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getString(R.string.change_email_address));
		}
	
		emailField = (EditText) findViewById(R.id.editText1);
		Button setupButton = (Button) findViewById(R.id.button1);
		setupButton.setBackgroundColor(primaryColor);
		// The empty default leaves the field blank when no address is stored. selectAll lets the
		// first keystroke replace the prefilled address.
		emailField.setText(prefs.getString(AppConstants.prefEmailAddress, ""));
		emailField.selectAll();
		
		setupButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// isValidEmail already rejects empty text, so the first test never changes the
				// outcome. apply writes to disk in the background, so finish does not wait for the
				// write.
				if(emailField.getText().toString().equals("")==false && isValidEmail(emailField.getText().toString())==true)
				{
					SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(AppConstants.prefEmailAddress, emailField.getText().toString());
					editor.apply();
					finish();
				}
				else
				{
					shakeEmailField();
				}
			}
				
		});
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Up closes the screen without saving, and the item is still passed on to the superclass.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
