/*
 * Shows the home screen and wires each of its buttons to start another screen, mostly through
 * openOnClick, which binds a button id to a plain intent for one activity class. The vault has two
 * entries on the same activity, told apart by the VALUE extra. The recovery-email entry picks its
 * target at each tap, so an address stored later changes where it goes without reopening this
 * screen.
 */
package com.dev.mediavault.activities;

import android.content.Intent;
import android.os.Bundle;

import com.dev.mediavault.R;
import com.dev.mediavault.vault.Activity_Vault;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

/**
 * Home screen that the unlock screens open. It offers one entry for each screen that nothing
 * else opens.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        openOnClick(R.id.buttonSettings, Activity_Settings.class);
        openOnClick(R.id.buttonFakeIcon, Activity_Fake_Icon.class);
        openOnClick(R.id.buttonHideAppIcon, Activity_Hide_App_Icon.class);
        // The recovery email is set up while none is stored, and changed once one is.
        findViewById(R.id.buttonRecoveryEmail).setOnClickListener(v -> startActivity(new Intent(this,
                VaultUtils.getStringPref(this, AppConstants.prefEmailAddress, "").equals("")
                        ? Settings_Email_Address_Setup_Activity.class : Settings_Email_Address_Change_Activity.class)));
        openOnClick(R.id.buttonAlerts, Activity_Alerts.class);
        openOnClick(R.id.buttonVaultImages, Activity_Vault.class);
        // Only the videos entry adds VALUE set to VIDEO; the images entry starts Activity_Vault
        // with no extra.
        findViewById(R.id.buttonVaultVideos).setOnClickListener(v -> startActivity(new Intent(this, Activity_Vault.class).putExtra("VALUE", "VIDEO")));
    }

    private void openOnClick(int entryId, Class<?> screen) {
        findViewById(entryId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }
}
