/*
 * Tests the Settings screen as MainActivity opens it. Its switches mirror string prefs of
 * "true"/"false", and tapping a row flips the pref along with its switch. The tests also cover the
 * intents each row starts, the fallback from pattern to PIN, the security question, restoring
 * vault files and device admin. Restore work runs through AsyncTask; the tests make it run inline
 * and then idle the main looper so its results arrive before the assertions. The static helpers
 * next and fromMain are shared with other test classes in this package.
 */
package com.dev.mediavault.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.Activity_PIN_Change;
import com.dev.mediavault.activities.Activity_Security_Question_Change;
import com.dev.mediavault.activities.Activity_Settings;
import com.dev.mediavault.activities.MainActivity;
import com.dev.mediavault.patternlockactivities.Set_Pattern_Activity;
import com.dev.mediavault.utils.AdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-25: the Settings screen as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the last intent the source activity started, checks which class it targets, and builds
     * that activity from the very same intent so its extras arrive. It fails if no activity was
     * started.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Each call builds a fresh MainActivity, so the main screen reads the prefs as they stand at
     * that moment. The recovery email tests rely on this to reach a different screen.
     */
    static <T extends Activity> T fromMain(int button, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return next(main, screen);
    }

    /**
     * With a null default, a pref that was never written reads as null, not "".
     */
    private String pref(String name) {
        return VaultUtils.getStringPref(app, name, null);
    }

    private static boolean checked(Activity a, int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    @Test
    public void settingsShowAndChangeTheStoredSettings() {
        // These prefs are written before the screen is opened because the switches take their
        // state at creation.
        VaultUtils.setStringPref(app, AppConstants.prefRandomKeyboard, "true");
        VaultUtils.setStringPref(app, AppConstants.prefAlertOnOff, "false");
        Activity_Settings s = fromMain(R.id.buttonSettings, Activity_Settings.class);
        assertTrue(checked(s, R.id.SwitchPIN));
        assertFalse(checked(s, R.id.SwitchPattern));
        assertTrue(checked(s, R.id.SwitchPINRandom));
        assertFalse(checked(s, R.id.SwitchAlerts));
        // No fingerprint pref has been written, yet the switch shows on, so "on" is the state the
        // screen shows when none is stored.
        assertTrue(checked(s, R.id.SwitchFingerprint));
        // While no pattern is stored, the change-pattern row reads "set pattern".
        assertEquals(s.getString(R.string.set_pattern), ((TextView) s.findViewById(R.id.textViewChangePattern)).getText().toString());

        // The clicks go to the row layouts, not the switches. Each one flips its pref: random
        // keyboard goes true→false, alerts false→true, and fingerprint from its default on to
        // "false".
        s.findViewById(R.id.layPINRandom).performClick();
        s.findViewById(R.id.layAlerts).performClick();
        s.findViewById(R.id.layFingerprint).performClick();
        assertEquals("false", pref(AppConstants.prefRandomKeyboard));
        assertEquals("true", pref(AppConstants.prefAlertOnOff));
        assertEquals("false", pref(AppConstants.prefFingerprintUnlock));
        assertFalse(checked(s, R.id.SwitchFingerprint));

        s.findViewById(R.id.layChangePIN).performClick();
        assertEquals(Activity_PIN_Change.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.layChangePattern).performClick();
        assertEquals(Set_Pattern_Activity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // Feedback is a mailto SENDTO intent, with the address from resources as the first
        // EXTRA_EMAIL entry.
        s.findViewById(R.id.LineareFeedback).performClick();
        Intent mail = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(s.getString(R.string.feedbackEmailID), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        s.findViewById(R.id.LinearePrivacyPolicy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());

        s.findViewById(R.id.LineareAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.5.2", ((TextView) about.findViewById(R.id.textViewAppVersion)).getText().toString());
        // Clicking textView2 in the about dialog closes it.
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void patternUnlockFallsBackToPinWhenNoPatternIsStored() {
        Activity_Settings s = fromMain(R.id.buttonSettings, Activity_Settings.class);
        // With no pattern stored, choosing pattern writes the unlock type at once and then starts
        // the pattern setup screen.
        s.findViewById(R.id.layPattern).performClick();
        assertEquals("pattern", pref(AppConstants.prefUnlockType));
        Intent setPattern = shadowOf(s).getNextStartedActivity();
        assertEquals(Set_Pattern_Activity.class.getName(), setPattern.getComponent().getClassName());
        // If pattern setup comes back cancelled, the type reverts to "pin", the PIN switch is
        // checked again and a toast explains why.
        shadowOf(s).receiveResult(setPattern, Activity.RESULT_CANCELED, null);
        assertEquals("pin", pref(AppConstants.prefUnlockType));
        assertTrue(checked(s, R.id.SwitchPIN));
        assertEquals(s.getString(R.string.strPatternNotSaved), ShadowToast.getTextOfLatestToast());

        // With a pattern stored, pattern unlock and its visibility are taken at once.
        VaultUtils.setStringPref(app, AppConstants.prefPattern, "sha1");
        // Any non-empty stored pattern lets the visibility row switch visibility off and set
        // pattern unlock directly, with no setup screen started.
        s.findViewById(R.id.layPatternVisibility).performClick();
        assertEquals("invisible", pref(AppConstants.prefPatternVisibility));
        assertEquals("pattern", pref(AppConstants.prefUnlockType));
        assertNull(shadowOf(s).getNextStartedActivity());
        // A new instance confirms that both choices were persisted, not just shown.
        Activity_Settings again = Robolectric.buildActivity(Activity_Settings.class).setup().get();
        assertTrue(checked(again, R.id.SwitchPattern));
        assertFalse(checked(again, R.id.SwitchPatternVisibility));
    }

    @Test
    public void securityQuestionIsShownAndChanged() {
        VaultUtils.setStringPref(app, AppConstants.prefQuestion, app.getString(R.string.strQuestionWhatWasYourFirstCar));
        VaultUtils.setStringPref(app, AppConstants.prefAnswer, "Beetle");
        Activity_Settings s = fromMain(R.id.buttonSettings, Activity_Settings.class);
        s.findViewById(R.id.layQuestions).performClick();
        Activity_Security_Question_Change q = next(s, Activity_Security_Question_Change.class);
        Spinner spinner = q.findViewById(R.id.spChooseQuestion);
        EditText answer = q.findViewById(R.id.editTextAnswer);
        // Position 2 is the spinner entry matching the stored first-car question.
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals("Beetle", answer.getText().toString());

        // At position 6 the question comes from the custom question field, as the later pref
        // assertion shows.
        spinner.setSelection(6);
        ((EditText) q.findViewById(R.id.editTextCustomQuestion)).setText("First pet?");
        // A blank answer is refused: the old answer stays and the screen does not finish.
        answer.setText("");
        q.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Beetle", pref(AppConstants.prefAnswer));
        assertFalse(q.isFinishing());
        answer.setText("Rex");
        q.findViewById(R.id.btnSubmit).performClick();
        assertEquals("First pet?", pref(AppConstants.prefQuestion));
        assertEquals("Rex", pref(AppConstants.prefAnswer));
        assertTrue(q.isFinishing());
    }

    /**
     * The file's content is its own name, so after a move the bytes still show which file landed
     * where. Parent directories are created if missing.
     */
    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        return f;
    }

    /**
     * This is the vault folder on external storage, built from AppConstants names; every restore
     * test writes its hidden files here.
     */
    private static File vault() {
        return new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/"
                + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix);
    }

    /**
     * Only opens the restore dialog; each caller decides whether to confirm it.
     */
    private static AlertDialog restore(Activity_Settings s) {
        s.findViewById(R.id.layRestore).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void restoreMovesListedFilesBackUnderTheirOldName() throws Exception {
        // AsyncTask work runs on the calling thread, so the restore happens inside the click. The
        // looper idle then delivers what it posted to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File hidden = write(vault(), "a1b2");
        // The database row links the original path to the vault file. Restore puts the file under
        // MediaVault with the original file's name, cat.jpg, and then deletes the row.
        new VaultDatabase(app).insertHiddenFile("/sdcard/DCIM/cat.jpg", hidden.getAbsolutePath(), "My Images", "image");
        Activity_Settings s = fromMain(R.id.buttonSettings, Activity_Settings.class);
        restore(s).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(s.getMainLooper()).idle();

        File restored = new File(Environment.getExternalStorageDirectory(), "MediaVault/cat.jpg");
        assertEquals("a1b2", new String(Files.readAllBytes(restored.toPath())));
        assertFalse(hidden.exists());
        assertEquals(0, new VaultDatabase(app).getHiddenFiles().getCount());
    }

    @Test
    public void restoreKeepsBothFilesOfTheSameName() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both rows carry the name cat.jpg from different folders. One is restored as cat.jpg and
        // the other as "cat (1).jpg". Which gets which is not fixed, so the contents are compared
        // as a set.
        new VaultDatabase(app).insertHiddenFile("/sdcard/DCIM/cat.jpg", write(vault(), "c1").getAbsolutePath(), "My Images", "image");
        new VaultDatabase(app).insertHiddenFile("/sdcard/Download/cat.jpg", write(vault(), "c2").getAbsolutePath(), "My Images", "image");
        Activity_Settings s = fromMain(R.id.buttonSettings, Activity_Settings.class);
        restore(s).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(s.getMainLooper()).idle();

        File restored = new File(Environment.getExternalStorageDirectory(), "MediaVault");
        assertEquals(new HashSet<>(Arrays.asList("c1", "c2")), new HashSet<>(Arrays.asList(
                new String(Files.readAllBytes(new File(restored, "cat.jpg").toPath())),
                new String(Files.readAllBytes(new File(restored, "cat (1).jpg").toPath())))));
    }

    @Test
    public void restoreTakesLooseVaultFilesTooAndSaysWhenNothingIsHidden() throws Exception {
        // With an empty vault, the dialog shows the "no hidden files" message instead of a
        // confirmation.
        Activity_Settings s = fromMain(R.id.buttonSettings, Activity_Settings.class);
        restore(s);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.getString(R.string.strNoHiddenFilesFound),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // "dog.png" has no database row. It is still counted, which makes "2" files, and it is
        // restored under its own name, while the listed file goes back as x.jpg.
        File listed = write(vault(), "x9");
        File loose = write(vault(), "dog.png");
        new VaultDatabase(app).insertHiddenFile("/sdcard/DCIM/x.jpg", listed.getAbsolutePath(), "My Images", "image");
        AlertDialog confirm = restore(s);
        assertEquals("2 " + s.getString(R.string.strFilesFound),
                ((TextView) confirm.findViewById(R.id.alertTitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(s.getMainLooper()).idle();
        assertFalse(loose.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MediaVault/dog.png").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MediaVault/x.jpg").exists());
    }

    @Test
    public void deviceAdminGoesOnThroughTheConsentScreenAndOffAtOnce() {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Activity_Settings s = fromMain(R.id.buttonSettings, Activity_Settings.class);
        assertFalse(checked(s, R.id.SwitchDeviceAdmin));
        s.findViewById(R.id.layDeviceAdmin).performClick();
        // The explanation dialog's textViewMove row leads on to the system's add-admin consent
        // screen, which names AdminReceiver.
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewMove).performClick();
        Intent consent = shadowOf(s).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, consent.getAction());
        assertEquals(admin, consent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The system's part: the user agrees, the admin becomes active and the receiver is told.
        shadowOf(dpm).setActiveAdmin(admin);
        // The enabled broadcast targets the receiver directly. Idling lets it run and write the
        // device admin pref.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(s.getMainLooper()).idle();
        assertEquals("true", pref(AppConstants.prefDeviceAdmin));
        Activity_Settings back = Robolectric.buildActivity(Activity_Settings.class).setup().get();
        assertTrue(checked(back, R.id.SwitchDeviceAdmin));

        // Switching off removes the admin at once, with no consent screen started.
        back.findViewById(R.id.layDeviceAdmin).performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(checked(back, R.id.SwitchDeviceAdmin));
        assertNull(shadowOf(back).getNextStartedActivity());
    }
}
