/*
 * Controls whether the app shows any launcher entry. A switch bound to prefHideApp disables all
 * eight entry-point components when turned on, and re-enables only the main
 * .activities.Activity_Navigation entry when turned off. Either way it resets the stored fake-icon
 * choice to the app name. The saved theme is applied before the layout is inflated, and its colour
 * tints the button and the heading. A button opens the system settings page for this package and
 * closes the screen.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dev.mediavault.R;

public class Activity_Hide_App_Icon extends BaseActivity implements View.OnClickListener {

    /**
     * Appends the given suffix to the package name, so callers pass names starting with a dot.
     */
    private void disableComponent(String componentName){
        PackageManager packageManager = getPackageManager();
        ComponentName component = new ComponentName(getPackageName(), getPackageName() + componentName);
        packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Takes the full class name; the switch handler prepends getPackageName() itself.
     */
    private void enableComponent(String componentName){
        PackageManager packageManager = getPackageManager();
        ComponentName component = new ComponentName(this, componentName);
        packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    SharedPreferences appPrefs;
    int themeIndex;
    int primaryColor;

    /**
     * Same 0 to 24 mapping as the icon screen; values outside that range keep the manifest theme.
     */
    private void applyTheme(){
        if (themeIndex == 0){
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1){
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2){
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3){
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4){
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5){
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6){
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7){
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8){
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9){
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10){
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11){
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12){
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13){
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14){
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15){
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex == 16){
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex == 17){
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex == 18){
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex == 19){
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex == 20){
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex == 21){
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex == 22){
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex == 23){
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex == 24){
            setTheme(R.style.AppThemeForAll24);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }

    @Override
    public void onClick(View v) {
        // Opens the system app-details screen, addressed by a package: URI for this app, then
        // finishes so that going back does not land here again.
        if (v.getId() == R.id.btnTryManageSpace){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme index and colour are read and applied before setContentView so the style reaches
        // the inflated views.
        appPrefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        themeIndex = appPrefs.getInt(AppConstants.prefSelectedAppNumber, 0);
        primaryColor = appPrefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
        applyTheme();
        setContentView(R.layout.activity_hide_app_icon);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Hide App Icon");

        TextView textViewTryDialer = (TextView) findViewById(R.id.textViewTryDialer);
        Button btnTryManageSpace = (Button) findViewById(R.id.btnTryManageSpace);
        btnTryManageSpace.setBackgroundColor(primaryColor);

        textViewTryDialer.setOnClickListener(this);
        btnTryManageSpace.setOnClickListener(this);

        TextView textViewHideApp = (TextView) findViewById(R.id.textViewHideApp);
        textViewHideApp.setTextColor(primaryColor);

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.SwitchHideApp);

        // Only the exact strings "false" and "true" set the switch; any other stored value leaves
        // the layout's default checked state.
        String hideApp = VaultUtils.getStringPref(this, AppConstants.prefHideApp, "false");

        if (hideApp.equals("false")){
            switchCompat.setChecked(false);
        }else if (hideApp.equals("true")){
            switchCompat.setChecked(true);
        }

        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not itself disable or enable any component.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){

                    // Turning hiding on disables every entry point, including any disguise picked
                    // earlier, so no launcher icon remains.
                    disableComponent(".activities.Activity_Navigation");
                    disableComponent(".Activity_Navigation_Clock");
                    disableComponent(".Activity_Navigation_Calculator");
                    disableComponent(".Activity_Navigation_Notes");
                    disableComponent(".Activity_Navigation_Weather");
                    disableComponent(".Activity_Navigation_Calendar");
                    disableComponent(".Activity_Navigation_Browser");
                    disableComponent(".Activity_Navigation_Radio");

                    SharedPreferences.Editor prefsEditor = appPrefs.edit();
                    prefsEditor.putString(AppConstants.prefHideApp, "true");
                    // The fake-icon preference is reset to the app name, so the icon grid shows
                    // the real entry as selected.
                    prefsEditor.putString(AppConstants.prefFakeIcon, getResources().getString(R.string.app_name));
                    prefsEditor.apply();
                }else {
                    // Turning hiding off restores only the real entry, not an earlier disguise,
                    // which matches the fake-icon reset below.
                    enableComponent(getPackageName() + ".activities.Activity_Navigation");
                    SharedPreferences.Editor prefsEditor = appPrefs.edit();
                    prefsEditor.putString(AppConstants.prefHideApp, "false");
                    prefsEditor.putString(AppConstants.prefFakeIcon, getResources().getString(R.string.app_name));
                    prefsEditor.apply();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
