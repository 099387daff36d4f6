/*
 * Tests the recovery email screens reached from MainActivity's recovery email button. That button
 * opens the setup screen while no address is stored and the change screen once one is. Setup
 * starts an account chooser and fills the field from its result. Both screens store the address
 * only when it passes their check, and then finish.
 */
package com.dev.mediavault.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.MainActivity;
import com.dev.mediavault.activities.Settings_Email_Address_Change_Activity;
import com.dev.mediavault.activities.Settings_Email_Address_Setup_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dev.mediavault.settings.SettingsTest.fromMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: the recovery email, set up and then changed from MainActivity's entry. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The default is the empty string, so "nothing stored" is asserted as "".
     */
    private String stored() {
        return VaultUtils.getStringPref(app, AppConstants.prefEmailAddress, "");
    }

    /**
     * The setup and change screens share these view ids, so one helper types into and submits
     * either of them.
     */
    private static void submit(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.editText1)).setText(text);
        screen.findViewById(R.id.button1).performClick();
    }

    @Test
    public void recoveryEmailIsSetUpFromTheChosenAccountThenChanged() {
        Settings_Email_Address_Setup_Activity setup =
                fromMain(R.id.buttonRecoveryEmail, Settings_Email_Address_Setup_Activity.class);
        // The setup screen starts the account chooser by itself as soon as it is created.
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        // Only the target component is compared, against a chooser intent built for the
        // "com.google" account type.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null)
                .getComponent(), chooser.getComponent());
        // This plays the chooser's part: it returns OK with the picked account name in the result.
        shadowOf(setup).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        assertEquals("me@example.com", ((EditText) setup.findViewById(R.id.editText1)).getText().toString());
        // The prefilled address is confirmed as it stands, with no typing.
        setup.findViewById(R.id.button1).performClick();
        assertEquals("me@example.com", stored());
        // After saving, setup returns to MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());

        // Once an address is stored, Home's entry opens the change screen.
        Settings_Email_Address_Change_Activity change =
                fromMain(R.id.buttonRecoveryEmail, Settings_Email_Address_Change_Activity.class);
        // The change screen opens prefilled with the stored address.
        assertEquals("me@example.com", ((EditText) change.findViewById(R.id.editText1)).getText().toString());
        submit(change, "new@example.org");
        assertEquals("new@example.org", stored());
        assertTrue(change.isFinishing());
    }

    @Test
    public void invalidOrBlankEmailIsRefused() {
        Settings_Email_Address_Setup_Activity setup =
                fromMain(R.id.buttonRecoveryEmail, Settings_Email_Address_Setup_Activity.class);
        // Both a malformed and a blank address are refused: nothing is stored and the screen stays
        // open.
        submit(setup, "not an email");
        submit(setup, "");
        assertEquals("", stored());
        assertFalse(setup.isFinishing());

        // The address is stored directly, so the next MainActivity routes the button to the change
        // screen.
        VaultUtils.setStringPref(app, AppConstants.prefEmailAddress, "me@example.com");
        Settings_Email_Address_Change_Activity change =
                fromMain(R.id.buttonRecoveryEmail, Settings_Email_Address_Change_Activity.class);
        // "me@" has no domain part; it is refused and the earlier address survives.
        submit(change, "me@");
        assertEquals("me@example.com", stored());
        assertFalse(change.isFinishing());
    }
}
