/*
 * Builds the home screen once and presses each entry button in turn, checking through the shadow
 * activity which screen each one starts and that only the videos entry sends "VIDEO" as its VALUE
 * extra. Reading the next started intent also removes it, so each check sees only the latest
 * click, and the final null shows no button started a second screen.
 */
package com.dev.mediavault.lock;

import android.content.Intent;

import com.dev.mediavault.Host;
import com.dev.mediavault.R;
import com.dev.mediavault.activities.Activity_Alerts;
import com.dev.mediavault.activities.Activity_Fake_Icon;
import com.dev.mediavault.activities.Activity_Hide_App_Icon;
import com.dev.mediavault.activities.Activity_Settings;
import com.dev.mediavault.activities.MainActivity;
import com.dev.mediavault.activities.Settings_Email_Address_Setup_Activity;
import com.dev.mediavault.vault.Activity_Vault;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the home screen opens every screen that nothing else opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void eachEntryOpensItsScreen() {
        Host.prepare();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row pairs a button id with the screen it must start; both vault buttons start the
        // same screen.
        Object[][] entries = {
                {R.id.buttonVaultImages, Activity_Vault.class},
                {R.id.buttonVaultVideos, Activity_Vault.class},
                {R.id.buttonAlerts, Activity_Alerts.class},
                {R.id.buttonSettings, Activity_Settings.class},
                {R.id.buttonFakeIcon, Activity_Fake_Icon.class},
                {R.id.buttonHideAppIcon, Activity_Hide_App_Icon.class},
                {R.id.buttonRecoveryEmail, Settings_Email_Address_Setup_Activity.class}};
        for (Object[] entry : entries) {
            home.findViewById((Integer) entry[0]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // The id is a boxed Integer, so equals compares values rather than references.
            boolean videos = entry[0].equals(R.id.buttonVaultVideos);
            assertEquals(videos ? "VIDEO" : null, started.getStringExtra("VALUE"));
        }
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
